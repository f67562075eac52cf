/*
 * Declares the exception type for session handling failures; each constructor passes its message
 * and cause straight to DeliveryException, and the no-argument one supplies neither.
 */
package com.telmerex.storage.persistence.session;

import com.telmerex.DeliveryException;

/** SessionHandlingException wraps an exception caught by the SessionManager. */
public class SessionHandlingException extends DeliveryException {

	private static final long serialVersionUID = 2028614212969367331L;


	public SessionHandlingException() {
	}

	public SessionHandlingException(String message) {
		super(message);
	}

	public SessionHandlingException(String message, Throwable cause) {
		super(message, cause);
	}

	public SessionHandlingException(Throwable cause) {
		super(cause);
	}
}
