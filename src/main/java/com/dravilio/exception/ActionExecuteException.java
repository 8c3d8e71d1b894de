/*
 * Defines an unchecked exception whose four constructors pass any message and cause unchanged to
 * RuntimeException.
 */
package com.dravilio.exception;

public class ActionExecuteException extends RuntimeException {
	/**
	 * Fixed serialization version for instances.
	 */
	static final long serialVersionUID = 1L;

	public ActionExecuteException() {
		super();
	}

	public ActionExecuteException(String message) {
		super(message);
	}

	public ActionExecuteException(String message, Throwable cause) {
		super(message, cause);
	}

	public ActionExecuteException(Throwable cause) {
		super(cause);
	}

}
