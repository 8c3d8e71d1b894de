package com.dravilio.log.def;

/**
 * Error log entry; classname and Method stay null until set.
 */
public class ISC_ErrorLog extends LogElement {
	private static final long serialVersionUID = 1L;

	private String classname = null;

	private String Method = null;

	public String getclassname() {
		return classname;
	}

	public void setclassname(String classname) {
		this.classname = classname;
	}

	public String getMethod() {
		return Method;
	}

	public void setMethod(String method) {
		Method = method;
	}

}
