/*
 * Builds the preview web service capability from the PreviewWebServiceCapability role of a
 * configuration, the same way as the deployer builder but with its own id, role name and key-value
 * pair type. The role node is selected first, and every later value except the environment is read
 * from that node. The environment comes from an OData lookup through the client passed in.
 */
package com.telmerex.storage.services.registration;

import com.sdl.delivery.configuration.Configuration;
import com.sdl.delivery.configuration.ConfigurationException;
import com.sdl.delivery.configuration.XPathConfigurationPath;
import com.telmerex.odata.client.ODataClient;
import com.telmerex.odata.datalayer.model.Capability;
import com.telmerex.odata.datalayer.model.KeyValuePair;
import com.telmerex.odata.datalayer.model.PreviewWebKeyValuePair;
import com.telmerex.odata.datalayer.model.PreviewWebServiceCapability;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This builder helps to resolve PreviewWebServiceCapability
 *
 */
@Component
public class PreviewWebServiceRegistrationBuilder extends AbstractRegistrationBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(PreviewWebServiceRegistrationBuilder.class);

    public static final String PATH = "Roles/Role[@Name='PreviewWebServiceCapability']";

    public static final String ROLE_NAME = "PreviewWebServiceCapability";

    @Override
    public Capability buildCapability(final ODataClient client, Configuration configuration)
            throws ConfigurationException {

        LOG.trace("Starting to prepare Preview Web Service Capability");
        PreviewWebServiceCapability capability = new PreviewWebServiceCapability();

        LOG.debug("Using following path: {} to catch up the role", PATH);
        // Only the Role element named PreviewWebServiceCapability is used, so the Url value and
        // the extension property children must sit under that element.
        Configuration role = configuration
                .getConfiguration(new XPathConfigurationPath(PATH));

        // The id is fixed, so every capability built here carries DefaultPreviewWebService
        // whatever the configuration holds.
        capability.setId("DefaultPreviewWebService");
        capability.setUri(buildURI(role));

        // Fails with ConfigurationException when the DefaultEnvironment entity is not found,
        // leaving the half-built capability unused.
        capability.setEnvironment(buildEnvironment(client));

        capability.setExtensionProperties(buildExtensionProperties(role));
        return capability;
    }

    @Override
    public boolean isResponsibleFor(final String roleName) {
        // Returns false for null and for any spelling other than exactly
        // PreviewWebServiceCapability.
        return ROLE_NAME.equals(roleName);
    }

    @Override
    public Class<?> getCapabilityClass() {
        return PreviewWebServiceCapability.class;
    }

    @Override
    protected List<PreviewWebKeyValuePair> buildExtensionProperties(final Configuration configuration)
            throws ConfigurationException {
        // The cast is valid because each element the parent adds is created by getNewKeyValuePair
        // below, which always returns a PreviewWebKeyValuePair.
        return (List<PreviewWebKeyValuePair>) super.buildExtensionProperties(configuration);
    }

    @Override
    protected KeyValuePair getNewKeyValuePair() {
        return new PreviewWebKeyValuePair();
    }
}
