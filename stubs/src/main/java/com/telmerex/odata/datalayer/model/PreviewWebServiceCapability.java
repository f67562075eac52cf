/* Stand-in for the discovery-service OData client: data model bean. */
package com.telmerex.odata.datalayer.model;

/**
 * The PreviewWebServiceCapability entity.
 */
public class PreviewWebServiceCapability extends Capability {
}
