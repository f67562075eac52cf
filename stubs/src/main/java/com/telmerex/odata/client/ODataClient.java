/* Stand-in for the discovery-service OData client: the client operations. */
package com.telmerex.odata.client;

import java.util.List;

/**
 * Reads and writes entities of the discovery service.
 */
public interface ODataClient {

    /**
     * @return the entities matching the query, never null
     */
    List<?> getEntities(ODataClientQuery query);

    /**
     * @return the first entity matching the query, or null
     */
    Object getEntity(ODataClientQuery query);

    void createEntity(Object entity);

    void updateEntity(Object entity);
}
