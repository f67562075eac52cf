/* Stand-in for the discovery-service OData client: unchecked client failure. */
package com.telmerex.odata.client.exception;

/**
 * Unchecked exception for failures of the OData client.
 */
public class ODataClientRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ODataClientRuntimeException(String message) {
        super(message);
    }

    public ODataClientRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
