/* Stand-in for the discovery-service OData client: data model bean. */
package com.telmerex.odata.datalayer.model;

/**
 * The ContentServiceCapability entity.
 */
public class ContentServiceCapability extends Capability {
}
