/*
 * Builds the deployer capability from the DeployerCapability role of a configuration, adding the
 * default environment fetched over OData. buildCapability selects the role node by XPath, then
 * fills id, URI, environment and extension properties through the inherited helpers. The typed
 * extension list depends on getNewKeyValuePair supplying DeployerKeyValuePair objects.
 */
package com.telmerex.storage.services.registration;

import com.sdl.delivery.configuration.Configuration;
import com.sdl.delivery.configuration.ConfigurationException;
import com.sdl.delivery.configuration.XPathConfigurationPath;
import com.telmerex.odata.client.ODataClient;
import com.telmerex.odata.datalayer.model.Capability;
import com.telmerex.odata.datalayer.model.DeployerCapability;
import com.telmerex.odata.datalayer.model.DeployerKeyValuePair;
import com.telmerex.odata.datalayer.model.KeyValuePair;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This builder helps to resolve DeployerCapability
 *
 */
@Component
public class DeployerRegistrationBuilder extends AbstractRegistrationBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(DeployerRegistrationBuilder.class);

    public static final String PATH = "Roles/Role[@Name='DeployerCapability']";
    public static final String ROLE_NAME = "DeployerCapability";

    @Override
    public Capability buildCapability(final ODataClient client, Configuration configuration)
            throws ConfigurationException {

        LOG.trace("Starting to prepare Deployer Capability");

        DeployerCapability capability = new DeployerCapability();

        LOG.debug("Using following path: {} to catch up the role", PATH);
        // The XPath picks the Role element whose Name attribute is DeployerCapability, and the Url
        // value and the Name/Value children are then read from this node rather than from the
        // root.
        Configuration role = configuration
                .getConfiguration(new XPathConfigurationPath(PATH));

        capability.setId("DefaultDeployer");
        capability.setUri(buildURI(role));
        // Queries OData for the environment with id DefaultEnvironment and throws
        // ConfigurationException when none exists, so no capability is returned without an
        // environment.
        capability.setEnvironment(buildEnvironment(client));
        capability.setExtensionProperties(buildExtensionProperties(role));
        return capability;
    }

    @Override
    public boolean isResponsibleFor(final String roleName) {
        // Putting the constant first makes a null role name return false, and the match is
        // case-sensitive.
        return ROLE_NAME.equals(roleName);
    }

    @Override
    public Class<?> getCapabilityClass() {
        return DeployerCapability.class;
    }

    @Override
    protected List<DeployerKeyValuePair> buildExtensionProperties(final Configuration configuration)
            throws ConfigurationException {
        // The unchecked cast holds because the parent fills the list only with objects from
        // getNewKeyValuePair, which here are DeployerKeyValuePair.
        return (List<DeployerKeyValuePair>) super.buildExtensionProperties(configuration);
    }

    @Override
    protected KeyValuePair getNewKeyValuePair() {
        return new DeployerKeyValuePair();
    }
}
