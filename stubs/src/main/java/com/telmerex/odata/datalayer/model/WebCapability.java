/* Stand-in for the discovery-service OData client: data model bean. */
package com.telmerex.odata.datalayer.model;

/**
 * The WebCapability entity.
 */
public class WebCapability extends Capability {
}
