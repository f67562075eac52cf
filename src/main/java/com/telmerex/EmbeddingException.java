/*
 * The four constructors hand message and cause straight to Exception, so the embedded exception is
 * the one getCause returns and stack traces print.
 */
package com.telmerex;

/**
 * Checked exception that embeds the exception that caused it.
 */
public class EmbeddingException extends Exception {

    private static final long serialVersionUID = 1L;

    public EmbeddingException() {
    }

    public EmbeddingException(String message) {
        super(message);
    }

    public EmbeddingException(String message, Throwable cause) {
        super(message, cause);
    }

    public EmbeddingException(Throwable cause) {
        super(cause);
    }
}
