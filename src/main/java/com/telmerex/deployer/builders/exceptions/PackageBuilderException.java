package com.telmerex.deployer.builders.exceptions;

/**
 * Thrown if a builder is not able to process an event.
 */
public class PackageBuilderException extends Exception {
    /**
     * Exception is Serializable, so a fixed id keeps serialized instances readable across class
     * changes.
     */
    private static final long serialVersionUID = -8583351262090315776L;

    public PackageBuilderException(Throwable cause) {
        super(cause);
    }

    public PackageBuilderException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public PackageBuilderException(String message){
        super(message);
    }
}
