/* Stand-in for the discovery-service OData client: loads configuration resources from the discovery store. */
package com.telmerex.odata.delivery.configuration;

import com.sdl.delivery.configuration.Configuration;
import com.sdl.delivery.configuration.ConfigurationException;
import com.sdl.delivery.configuration.ConfigurationProvider;
import com.sdl.delivery.configuration.ConfigurationResource;
import com.sdl.delivery.configuration.ResourceDescriptor;
import com.sdl.delivery.configuration.xml.XMLConfigurationReaderImpl;
import com.telmerex.odata.client.BasicODataClientComponentsProvider;
import com.telmerex.odata.client.BasicODataClientQuery;
import com.telmerex.odata.datalayer.model.Capability;
import com.telmerex.odata.datalayer.model.KeyValuePair;

import java.util.Collections;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads the configuration resource of an {@link ODataResourceDescriptor}: reads the service URI
 * from the ConfigRepository settings of the descriptor's configuration file and turns the
 * capability stored for the resource name into a configuration of the form
 * {@code <Name Id=".." Uri=".." Environment=".."><Property Name=".." Value=".."/>...</Name>}.
 */
public class ODataConfigurationProvider implements ConfigurationProvider {

    private static final String CONFIG_REPOSITORY_PATH = "/ConfigRepository";

    /**
     * @return the resource, or null if the descriptor is not an {@link ODataResourceDescriptor},
     * the name is not a known capability, or no such capability is registered
     */
    @Override
    public ConfigurationResource provide(ResourceDescriptor descriptor) throws ConfigurationException {
        if (!(descriptor instanceof ODataResourceDescriptor)) {
            return null;
        }
        String name = descriptor.getName();
        Class<?> capabilityType = new CapabilityResolver().resolveByResourceName(name);
        if (capabilityType == null) {
            return null;
        }
        Configuration repository = new XMLConfigurationReaderImpl()
                .readConfiguration(((ODataResourceDescriptor) descriptor).getConfigurationFile())
                .getConfiguration(CONFIG_REPOSITORY_PATH);
        Object entity = new ODataClientFactoryImpl()
                .create(new BasicODataClientComponentsProvider(Collections.singletonList(capabilityType.getName()),
                        new ClientPropertiesBuilder(repository).build()))
                .getEntity(new BasicODataClientQuery.Builder().withEntityType(capabilityType).build());
        if (!(entity instanceof Capability)) {
            return null;
        }
        Capability capability = (Capability) entity;
        return new TelmerexConfigurationResource.Builder()
                .name(name)
                .configuration(toConfiguration(name, capability))
                .lastUpdate(capability.getLastUpdateTime() == null ? null : new Date(capability.getLastUpdateTime()))
                .build();
    }

    private static Configuration toConfiguration(String name, Capability capability) throws ConfigurationException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(name);
            document.appendChild(root);
            setIfPresent(root, "Id", capability.getId());
            setIfPresent(root, "Uri", capability.getUri());
            if (capability.getEnvironment() != null) {
                setIfPresent(root, "Environment", capability.getEnvironment().getId());
            }
            if (capability.getExtensionProperties() != null) {
                for (KeyValuePair pair : capability.getExtensionProperties()) {
                    Element property = document.createElement("Property");
                    setIfPresent(property, "Name", pair.getKey());
                    setIfPresent(property, "Value", pair.getValue());
                    root.appendChild(property);
                }
            }
            return new Configuration(root);
        } catch (ParserConfigurationException e) {
            throw new ConfigurationException("Cannot build configuration for '" + name + "'", e);
        }
    }

    private static void setIfPresent(Element element, String attribute, String value) {
        if (value != null) {
            element.setAttribute(attribute, value);
        }
    }
}
