/*
 * Registers this storage's capabilities with a discovery service over OData when the bean starts.
 * init runs register, which reads cd_storage_conf.xml and takes its /ConfigRepository section. It
 * builds an OData client from that section and the list of entity class names. Then, for every
 * role named under Roles, it asks each injected RegistrationBuilder whether it handles that role.
 * A responsible builder produces a capability, which is created if the service holds none of that
 * type yet and sent as an update otherwise. If /ConfigRepository is missing, nothing is
 * registered.
 */
package com.telmerex.storage.services;

import com.google.common.collect.Lists;
import com.sdl.delivery.configuration.Configuration;
import com.sdl.delivery.configuration.ConfigurationException;
import com.sdl.delivery.configuration.XPathConfigurationPath;
import com.sdl.delivery.configuration.xml.XMLConfigurationReader;
import com.sdl.delivery.configuration.xml.XMLConfigurationReaderImpl;
import com.telmerex.odata.client.BasicODataClientComponentsProvider;
import com.telmerex.odata.client.BasicODataClientQuery;
import com.telmerex.odata.client.ODataClient;
import com.telmerex.odata.client.exception.ODataClientRuntimeException;
import com.telmerex.odata.datalayer.model.BaseURL;
import com.telmerex.odata.datalayer.model.Capability;
import com.telmerex.odata.datalayer.model.ConfigurationItem;
import com.telmerex.odata.datalayer.model.ConfigurationValue;
import com.telmerex.odata.datalayer.model.ContentServiceCapability;
import com.telmerex.odata.datalayer.model.DeployerCapability;
import com.telmerex.odata.datalayer.model.DeployerKeyValuePair;
import com.telmerex.odata.datalayer.model.Environment;
import com.telmerex.odata.datalayer.model.KeyValuePair;
import com.telmerex.odata.datalayer.model.Node;
import com.telmerex.odata.datalayer.model.PreviewWebKeyValuePair;
import com.telmerex.odata.datalayer.model.PreviewWebServiceCapability;
import com.telmerex.odata.datalayer.model.Publication;
import com.telmerex.odata.datalayer.model.WebApplication;
import com.telmerex.odata.datalayer.model.WebCapability;
import com.telmerex.odata.delivery.configuration.ClientPropertiesBuilder;
import com.telmerex.odata.delivery.configuration.ODataClientFactory;
import com.telmerex.odata.delivery.configuration.ODataClientFactoryImpl;
import com.telmerex.storage.services.registration.RegistrationBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring Bean {@link com.telmerex.storage.services.DiscoveryRegistrationService} is responsible for registration on various DiscoveryRoles (ContentService, PreviewWeb,
 * WebApplication. EntityDeployer, etc.) by injecting {@link com.telmerex.storage.services.registration.RegistrationBuilder} and {@link ClientPropertiesBuilder} to a {@link ODataClient}
 *
 */
@Service
public class DiscoveryRegistrationService
{
    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryRegistrationService.class);
    /**
     * Name of the configuration file, read by a fresh reader on each register call.
     */
    private static final String STORAGE_CONF = "cd_storage_conf.xml";
    /**
     * Created in the constructor rather than injected, so every instance builds its clients with
     * ODataClientFactoryImpl.
     */
    private ODataClientFactory clientFactory;

    /**
     * Spring injects every RegistrationBuilder bean. Several builders may claim the same role, and
     * each one that does registers its own capability.
     */
    @Autowired
    private List<RegistrationBuilder> registrationBuilders;
    /**
     * Class names handed to the client components provider to set up the entity types the OData
     * client works with.
     */
    private static final List<String> EDM_ENTITY_CLASSES = Lists.newArrayList(
            ConfigurationItem.class.getName(),
            ConfigurationValue.class.getName(),
            Environment.class.getName(),
            PreviewWebServiceCapability.class.getName(),
            ContentServiceCapability.class.getName(),
            DeployerCapability.class.getName(),
            WebCapability.class.getName(),
            Node.class.getName(),
            WebApplication.class.getName(),
            Publication.class.getName(),
            BaseURL.class.getName(),
            KeyValuePair.class.getName(),
            DeployerKeyValuePair.class.getName(),
            PreviewWebKeyValuePair.class.getName());

    public DiscoveryRegistrationService()
    {
        clientFactory = new ODataClientFactoryImpl();
    }

    /**
     * Runs after Spring has injected registrationBuilders, which register iterates over.
     */
    @PostConstruct
    public void init() throws ConfigurationException
    {
        try
        {
            register();
        }
        catch (ODataClientRuntimeException e)
        {
            LOG.error("Exception happened during registration", e);
            // Rethrown after logging, so a failed registration makes creation of this bean fail
            // instead of being hidden.
            throw e;
        }
    }

    @SuppressWarnings ("unchecked")
    public void register() throws ConfigurationException
    {
        LOG.trace("Start to read the configuration from {} ", STORAGE_CONF);
        Configuration configuration = readConfiguration();
        // Null means the /ConfigRepository section is absent, so registration is skipped with only
        // an info log.
        if (configuration != null)
        {
            ODataClient client =
                    clientFactory.create(new BasicODataClientComponentsProvider(EDM_ENTITY_CLASSES,
                            new ClientPropertiesBuilder(configuration).build()));
            // Roles are taken in the order getRoles returns them, and every builder is asked about
            // each role; roles A and B with three builders give six isResponsibleFor checks.
            for (String role : getRoles(configuration))
            {
                for (RegistrationBuilder builder : registrationBuilders)
                {
                    if (builder.isResponsibleFor(role))
                    {
                        // The capability is built before the existence check, so it is built
                        // whether a create or an update follows.
                        Capability capability = builder.buildCapability(client, configuration);
                        Class<?> clazz = builder.getCapabilityClass();

                        // The query names only the entity type, with no key, so existence is
                        // judged per capability class.
                        Capability existingCapability =
                                (Capability)client.getEntity(new BasicODataClientQuery.Builder().withEntityType(clazz).build());
                        if (existingCapability == null)
                        {
                            client.createEntity(capability);
                            LOG.debug("Following capability was created: {}, ", clazz.getSimpleName());
                        }
                        else
                        {
                            LOG.debug("Found existing capability: {}. Updating with prepared one", clazz.getSimpleName());
                            // The prepared capability is sent in place of the found one;
                            // existingCapability only decides between create and update.
                            client.updateEntity(capability);
                            LOG.info("Successfully updated by existing capability");
                        }
                    }
                }
            }
        }
    }

    private List<String> getRoles(Configuration configuration) throws ConfigurationException
    {
        List<Configuration> roles = new ArrayList<Configuration>();
        try
        {
            // A missing Roles section throws. The exception is caught below, so the list stays
            // empty and register does nothing for roles.
            roles = configuration.getConfiguration(new XPathConfigurationPath("Roles")).getConfigurations();
        }
        catch (ConfigurationException e)
        {
            LOG.warn("There are no Roles configured within 'ConfigRepository'");
        }

        List<String> roleNames = new ArrayList<String>();
        for (Configuration role : roles)
        {
            // The string of each role's Name value is what the builders match against in
            // isResponsibleFor.
            roleNames.add(role.getValue("Name").asString());
        }
        return roleNames;
    }

    private Configuration readConfiguration() throws ConfigurationException
    {
        LOG.trace("Starting to read the configuration : {}", STORAGE_CONF);
        XMLConfigurationReader xmlConfigurationReader = new XMLConfigurationReaderImpl();
        // Anything readConfiguration throws is not caught here, unlike the missing-section case
        // below.
        Configuration storageConfiguration = xmlConfigurationReader.readConfiguration(STORAGE_CONF);
        Configuration result = null;

        try
        {
            // Absolute path, so the section must sit directly under the document root.
            result = storageConfiguration.getConfiguration(new XPathConfigurationPath("/ConfigRepository"));
        }
        catch (ConfigurationException e)
        {
            LOG.info("Configuration Repository not configured");
        }
        return result;
    }
}
