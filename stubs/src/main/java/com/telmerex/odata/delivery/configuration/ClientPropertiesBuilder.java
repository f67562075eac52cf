/* Stand-in for the discovery-service OData client: builds the client properties. */
package com.telmerex.odata.delivery.configuration;

import com.sdl.delivery.configuration.Configuration;
import com.sdl.delivery.configuration.Value;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Builds the {@link Properties} an OData client is configured with. The keys are the attribute
 * names used in the ConfigRepository configuration.
 */
public class ClientPropertiesBuilder {

    public static final String SERVICE_URI = "ServiceUri";
    public static final String PROXY_HOST_NAME = "ServiceProxyHostName";
    public static final String PROXY_PORT = "ServiceProxyPort";
    /** Cache expiration in seconds, read by the cache provider. */
    public static final String CACHE_EXPIRATION_DURATION = "CacheExpirationDuration";

    private static final List<String> KEYS =
            Arrays.asList(SERVICE_URI, PROXY_HOST_NAME, PROXY_PORT, CACHE_EXPIRATION_DURATION);

    private final Properties properties = new Properties();

    public ClientPropertiesBuilder() {
    }

    /**
     * Starts with the client settings found in the given configuration.
     */
    public ClientPropertiesBuilder(Configuration configuration) {
        for (String key : KEYS) {
            Value value = configuration.getValue(key);
            if (value != null && value.asString() != null) {
                properties.setProperty(key, value.asString());
            }
        }
    }

    public ClientPropertiesBuilder withServiceUri(String serviceUri) {
        properties.setProperty(SERVICE_URI, serviceUri);
        return this;
    }

    public ClientPropertiesBuilder withProxyHostName(String proxyHostName) {
        properties.setProperty(PROXY_HOST_NAME, proxyHostName);
        return this;
    }

    public ClientPropertiesBuilder withProxyPort(int proxyPort) {
        properties.setProperty(PROXY_PORT, String.valueOf(proxyPort));
        return this;
    }

    public Properties build() {
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }
}
