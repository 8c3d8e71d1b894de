/*
 * Unchecked exception with four constructors that pass an optional message and cause directly to
 * RuntimeException; callers need no throws clause.
 */
package com.dravilio.exception;

public class OperateFalseException extends RuntimeException {
	static final long serialVersionUID = 1L;

	public OperateFalseException() {
		super();
	}

	public OperateFalseException(String message) {
		super(message);
	}

	public OperateFalseException(String message, Throwable cause) {
		super(message, cause);
	}

	public OperateFalseException(Throwable cause) {
		super(cause);
	}

}
