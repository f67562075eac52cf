/*
 * Stand-in for the Deployer, the host program that loads deployer modules and runs their workers (not part of
 * this program): the exception its modules and workers throw when an item cannot be processed.
 */
package com.telmerex.deployer;

public class ProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessingException(Throwable cause) {
        super(cause);
    }
}
