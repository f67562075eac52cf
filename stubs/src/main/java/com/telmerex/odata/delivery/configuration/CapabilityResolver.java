/* Stand-in for the discovery-service OData client: maps configuration resource names to capabilities. */
package com.telmerex.odata.delivery.configuration;

import com.telmerex.odata.datalayer.model.Capability;
import com.telmerex.odata.datalayer.model.ContentServiceCapability;
import com.telmerex.odata.datalayer.model.DeployerCapability;
import com.telmerex.odata.datalayer.model.PreviewWebServiceCapability;
import com.telmerex.odata.datalayer.model.WebCapability;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps configuration resource names (the simple names of the capability classes) to the
 * capability classes.
 */
public class CapabilityResolver {

    private static final Map<String, Class<? extends Capability>> CAPABILITIES = new LinkedHashMap<>();

    static {
        register(ContentServiceCapability.class);
        register(DeployerCapability.class);
        register(PreviewWebServiceCapability.class);
        register(WebCapability.class);
    }

    private static void register(Class<? extends Capability> type) {
        CAPABILITIES.put(type.getSimpleName(), type);
    }

    public Set<String> getResourceNames() {
        return Collections.unmodifiableSet(CAPABILITIES.keySet());
    }

    /**
     * @return the capability class of the resource, or null if the name is unknown
     */
    public Class<? extends Capability> resolveByResourceName(String resourceName) {
        return resourceName == null ? null : CAPABILITIES.get(resourceName);
    }
}
