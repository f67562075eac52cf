/* Stand-in for the discovery-service OData client: creates clients. */
package com.telmerex.odata.delivery.configuration;

import com.telmerex.odata.client.BasicODataClientComponentsProvider;
import com.telmerex.odata.client.ODataClient;

/**
 * Creates {@link ODataClient}s.
 */
public interface ODataClientFactory {

    ODataClient create(BasicODataClientComponentsProvider provider);
}
