/*
 * Unchecked exception whose four constructors hand an optional message and cause straight to
 * RuntimeException, so throwing it needs no throws clause.
 */
package com.dravilio.exception;

public class MailModuleOperateException extends RuntimeException {
	static final long serialVersionUID = 1L;

	public MailModuleOperateException() {
		super();
	}

	public MailModuleOperateException(String message) {
		super(message);
	}

	public MailModuleOperateException(String message, Throwable cause) {
		super(message, cause);
	}

	public MailModuleOperateException(Throwable cause) {
		super(cause);
	}

}
