/* Stand-in for the discovery-service OData client: a simple entity query and its builder. */
package com.telmerex.odata.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query by entity type with equality filters on bean properties.
 */
public final class BasicODataClientQuery implements ODataClientQuery {

    private final Class<?> entityType;
    private final Map<String, String> filterMap;

    private BasicODataClientQuery(Builder builder) {
        this.entityType = builder.entityType;
        this.filterMap = Collections.unmodifiableMap(new LinkedHashMap<>(builder.filterMap));
    }

    @Override
    public Class<?> getEntityType() {
        return entityType;
    }

    @Override
    public Map<String, String> getFilterMap() {
        return filterMap;
    }

    /**
     * Builder of {@link BasicODataClientQuery}.
     */
    public static final class Builder {

        private Class<?> entityType;
        private final Map<String, String> filterMap = new LinkedHashMap<>();

        public Builder withEntityType(Class<?> entityType) {
            this.entityType = entityType;
            return this;
        }

        public Builder withFilterMap(String property, String value) {
            filterMap.put(property, value);
            return this;
        }

        public BasicODataClientQuery build() {
            return new BasicODataClientQuery(this);
        }
    }
}
