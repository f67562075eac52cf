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

/**
 * The abstract registration builder is here to fulfill the basic structure
 * of every capability
 */
public abstract class AbstractRegistrationBuilder implements RegistrationBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractRegistrationBuilder.class);

    private static final String URL = "Url";
    private static final String ID = "id";
    private static final String NAME = "Name";
    private static final String VALUE = "Value";
    private static final String DEFAULT_ENVIRONMENT_ID = "DefaultEnvironment";

    /**
     * Gets an Environment build from the Default Environment entity
     *
     * @return the build Environment
     * @throws ConfigurationException in case of reading a wrong configuration entry
     */
    protected Environment buildEnvironment(ODataClient client) throws ConfigurationException {
        // Query for the Default Environment id
        List<?> defaultEnvironments = client.getEntities(new BasicODataClientQuery.Builder()
                .withEntityType(Environment.class)
                .withFilterMap(ID, DEFAULT_ENVIRONMENT_ID).build());

        // Only the first match is used. An empty result becomes null so that the check below
        // reports it as a ConfigurationException.
        Environment defaultEnvironment = defaultEnvironments.isEmpty()
                ? null : (Environment) defaultEnvironments.get(0);

        if (defaultEnvironment == null) {
            // A missing DefaultEnvironment entity fails the whole capability build rather than
            // leaving the environment unset.
            throw new ConfigurationException("Unable to load Environment entity");
        }
        LOG.debug("Following Environment was found: {}", defaultEnvironment.getName());
        return defaultEnvironment;
    }

    /**
     * Resolves the URL of the Capability
     *
     * @return the build URI
     * @throws ConfigurationException in case of reading a wrong configuration entry
     */
    protected String buildURI(Configuration configuration) throws ConfigurationException {

        // Reads "Url" from the node passed in. Callers pass the selected role node, not the
        // configuration root.
        return configuration.getValue(URL).asString();
    }

    /**
     * Resolves capability extension properties
     *
     * @return the build List of KeyValuePairs
     * @throws ConfigurationException in case of reading a wrong configuration entry
     */
    protected List<? extends KeyValuePair> buildExtensionProperties(final Configuration configuration)
            throws ConfigurationException {
        // Declared as KeyValuePair but filled only with instances from getNewKeyValuePair, which
        // the subclass casts rely on.
        List<KeyValuePair> keyValuePairs = new ArrayList<KeyValuePair>();

        // Every child configuration becomes one pair, with no filtering by element name. A node
        // without children yields an empty list.
        for (Configuration property : configuration.getConfigurations()) {
            injectKeyValueProperty(property, keyValuePairs);
        }
        return keyValuePairs;
    }

    /**
     * Analyzes the configuration file for searching the properties
     *
     * @param configuration - current configuration
     * @param keyValuePairs - list of key-value pairs
     * @throws ConfigurationException in case of reading a wrong configuration entry
     */
    private void injectKeyValueProperty(final Configuration configuration, List<KeyValuePair> keyValuePairs)
            throws ConfigurationException {
        // The subclass decides the concrete pair type here, so all list elements share that type.
        KeyValuePair kv = getNewKeyValuePair();
        String key = configuration.getValue(NAME).asString();
        kv.setKey(key);
        kv.setValue(configuration.getValue(VALUE).asString());
        keyValuePairs.add(kv);
    }

    /**
     * Provide a new KeyValuePair depending on the capability construct
     *
     * @return a new KeyValuePair
     */
    protected abstract KeyValuePair getNewKeyValuePair();

}
