package com.telmerex.storage.services.registration;

import com.sdl.delivery.configuration.Configuration;
import com.sdl.delivery.configuration.ConfigurationException;
import com.telmerex.odata.client.BasicODataClientQuery;
import com.telmerex.odata.client.ODataClient;
import com.telmerex.odata.datalayer.model.Environment;
import com.telmerex.odata.datalayer.model.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRegistrationBuilder implements RegistrationBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractRegistrationBuilder.class);

    private static final String URL = "Url";

    public static final String NAME = "Name";

    /**
     * Builds the Environment Entity
     *
     * @param client the OData Client that will be used to search for Entities in the Discovery Store
     * @return an Environment entity found within the Discovery Service
     * @throws ConfigurationException
     */
    protected Environment buildEnvironment(ODataClient client) throws ConfigurationException {
        // Looks up the Discovery Store environment whose id is "DefaultEnvironment". If several
        // match, only the first is used.
        List<?> defaultEnvironments = client.getEntities(new BasicODataClientQuery.Builder()
                .withEntityType(Environment.class)
                .withFilterMap("id", "DefaultEnvironment")
                .build());
        Environment defaultEnvironment = defaultEnvironments.isEmpty() ? null : (Environment) defaultEnvironments.get(0);
        // No match throws. Since builders call this from buildCapability, this stops registration
        // of the current role and of every role after it.
        if (defaultEnvironment == null) {
            throw new ConfigurationException("Unable to load Environment entity");
        }
        LOG.debug("Following Environment was found: {}", defaultEnvironment.getName());
        return defaultEnvironment;
    }

    /**
     * @param configuration Configuration Object that will be used for retrieving the configuration of the Capability in order to get the needed URL
     * @return The String URL
     * @throws ConfigurationException
     */
    protected String buildURI(Configuration configuration) throws ConfigurationException {
        // The role configuration must carry a Url value.
        return configuration.getValue(URL).asString();
    }

    /**
     * Build the injected Key-Value properties contained within the configuration object
     *
     * @param configuration Configuration object that will be used for getting the Key-Value pairs
     * @return a List containing all the Key-Value pairs in
     * @throws ConfigurationException
     */
    protected List<KeyValuePair> buildExtensionProperties(Configuration configuration) throws ConfigurationException {
        // The order of the returned list follows the order of the configuration's child elements.
        List<KeyValuePair> keyValuePairs = new ArrayList<>();
        int id = 0;
        // The id equals the list size at each call, so add(id, kv) always appends. For example,
        // three properties are placed at indexes 0, 1 and 2.
        for (Configuration property : configuration.getConfigurations()) {
            injectKeyValueProperty(id, property, keyValuePairs);
            id++;
        }
        return keyValuePairs;
    }

    /**
     * Add the Key-Value property to the List of properties for the current Capability
     *
     * @param id             a simple counter used for identifying the KeyValuePair element
     * @param configuration  the configuration object that will hold the Key-Value pair
     * @param keyValuePairs  a List of KeyValuePair
     * @throws ConfigurationException
     */
    private void injectKeyValueProperty(int id, Configuration configuration, List<KeyValuePair> keyValuePairs) throws ConfigurationException {
        KeyValuePair kv = new KeyValuePair();
        kv.setKey(configuration.getValue(NAME).asString());
        kv.setValue(configuration.getValue("Value").asString());
        // Inserting at an index above the current size throws IndexOutOfBoundsException. The
        // consecutive ids from buildExtensionProperties keep the index equal to the size.
        keyValuePairs.add(id, kv);
    }
}
