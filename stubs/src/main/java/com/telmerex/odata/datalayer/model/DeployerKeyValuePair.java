/* Stand-in for the discovery-service OData client: data model bean. */
package com.telmerex.odata.datalayer.model;

/**
 * The DeployerKeyValuePair entity.
 */
public class DeployerKeyValuePair extends KeyValuePair {
}
