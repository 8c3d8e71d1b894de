/*
 * A runtime exception with no fields of its own, where each constructor forwards to its
 * RuntimeException match.
 */
package com.dravilio.exception;

public class DataNotExistException extends RuntimeException {
	static final long serialVersionUID = 1L;

	public DataNotExistException() {
		super();
	}

	public DataNotExistException(String message) {
		super(message);
	}

	public DataNotExistException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes the cause's toString, or null for a null cause.
	 */
	public DataNotExistException(Throwable cause) {
		super(cause);
	}

}
