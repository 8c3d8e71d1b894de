/*
 * An unchecked exception that carries only an optional message and cause, so callers need not
 * declare it.
 */
package com.dravilio.exception;

public class DataExistException extends RuntimeException {
	/**
	 * Serialization version, kept fixed.
	 */
	static final long serialVersionUID = 1L;

	public DataExistException() {
		super();
	}

	public DataExistException(String message) {
		super(message);
	}

	public DataExistException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataExistException(Throwable cause) {
		super(cause);
	}

}
