/* Stand-in for the discovery-service OData client: an entity query. */
package com.telmerex.odata.client;

import java.util.Map;

/**
 * A query for entities of one type, optionally filtered by property values.
 */
public interface ODataClientQuery {

    Class<?> getEntityType();

    /**
     * @return property name to required value
     */
    Map<String, String> getFilterMap();
}
