/* Stand-in for the discovery-service OData client: the settings a client is created from. */
package com.telmerex.odata.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Holds the entity class names and the client properties (see
 * {@link com.telmerex.odata.delivery.configuration.ClientPropertiesBuilder}) of a client.
 */
public class BasicODataClientComponentsProvider {

    private final List<String> entityClassNames;
    private final Properties clientProperties;

    public BasicODataClientComponentsProvider(List<String> entityClassNames, Properties clientProperties) {
        this.entityClassNames = new ArrayList<>(entityClassNames);
        this.clientProperties = clientProperties;
    }

    public List<String> getEntityClassNames() {
        return entityClassNames;
    }

    public Properties getClientProperties() {
        return clientProperties;
    }
}
