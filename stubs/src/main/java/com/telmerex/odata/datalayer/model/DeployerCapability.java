/* Stand-in for the discovery-service OData client: data model bean. */
package com.telmerex.odata.datalayer.model;

/**
 * The DeployerCapability entity.
 */
public class DeployerCapability extends Capability {
}
