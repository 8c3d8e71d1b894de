/*
 * Unchecked exception whose four constructors forward an optional message and cause unchanged to
 * RuntimeException, so no throws clause is needed.
 */
package com.dravilio.exception;

public class RollBackFaileException extends RuntimeException {
	static final long serialVersionUID = 1L;

	public RollBackFaileException() {
		super();
	}

	public RollBackFaileException(String message) {
		super(message);
	}

	public RollBackFaileException(String message, Throwable cause) {
		super(message, cause);
	}

	public RollBackFaileException(Throwable cause) {
		super(cause);
	}

}
