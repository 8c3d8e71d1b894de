/*
 * Unchecked exception with four constructors forwarding an optional message and cause to
 * RuntimeException; throwing it needs no throws clause anywhere.
 */
package com.dravilio.exception;

public class UnalbeOperationException extends RuntimeException {
	static final long serialVersionUID = 1L;

	public UnalbeOperationException() {
		super();
	}

	public UnalbeOperationException(String message) {
		super(message);
	}

	public UnalbeOperationException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnalbeOperationException(Throwable cause) {
		super(cause);
	}

}
