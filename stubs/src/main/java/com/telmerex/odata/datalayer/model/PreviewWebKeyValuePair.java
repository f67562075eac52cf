/* Stand-in for the discovery-service OData client: data model bean. */
package com.telmerex.odata.datalayer.model;

/**
 * The PreviewWebKeyValuePair entity.
 */
public class PreviewWebKeyValuePair extends KeyValuePair {
}
