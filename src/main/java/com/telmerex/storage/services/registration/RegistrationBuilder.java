package com.telmerex.storage.services.registration;

import com.sdl.delivery.configuration.Configuration;
import com.sdl.delivery.configuration.ConfigurationException;
import com.telmerex.odata.client.ODataClient;
import com.telmerex.odata.datalayer.model.Capability;

/**
 * Registration Builder is a generic interface which every type of capability has to support
 */
public interface RegistrationBuilder {

    /**
     * Builds a capability for an existing configuration.
     *
     * @return object to handled by the Client
     * @throws ConfigurationException in case of reading a wrong configuration entry
     */
    Capability buildCapability(final ODataClient client, Configuration configuration) throws ConfigurationException;

    /**
     * Indicates if this builder is appropriate for the specific Role name
     *
     * @param roleName the name of a specific Role
     * @return true if the builder responds to it
     */
    boolean isResponsibleFor(String roleName);

    /**
     * Returns the capability class for metadata
     *
     * @return class of its capability
     */
    Class<?> getCapabilityClass();

}
