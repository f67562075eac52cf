/* Stand-in for the discovery-service OData client: data model bean. */
package com.telmerex.odata.datalayer.model;

/**
 * The WebApplication entity (only its class name is used).
 */
public class WebApplication {
}
