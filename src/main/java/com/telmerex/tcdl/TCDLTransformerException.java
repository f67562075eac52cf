package com.telmerex.tcdl;

/**
 * Thrown when a TCDL tag cannot be processed.
 */
public class TCDLTransformerException extends Exception {

    private static final long serialVersionUID = 1L;

    public TCDLTransformerException(String message) {
        super(message);
    }

    public TCDLTransformerException(String message, Throwable cause) {
        super(message, cause);
    }
}
