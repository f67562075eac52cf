/* Stand-in for the discovery-service OData client: data model bean. */
package com.telmerex.odata.datalayer.model;

import java.util.List;

/**
 * Base of the capabilities a service registers in the discovery service.
 */
public abstract class Capability {

    private String id;
    private String uri;
    private Environment environment;
    private List<? extends KeyValuePair> extensionProperties;
    private Long lastUpdateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public List<? extends KeyValuePair> getExtensionProperties() {
        return extensionProperties;
    }

    public void setExtensionProperties(List<? extends KeyValuePair> extensionProperties) {
        this.extensionProperties = extensionProperties;
    }

    /**
     * @return the time in milliseconds the capability was last stored, or null
     */
    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
