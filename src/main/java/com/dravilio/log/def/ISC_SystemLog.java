/*
 * Log entry that adds an action text, null until set, to the common log fields.
 */
package com.dravilio.log.def;

public class ISC_SystemLog extends LogElement {
	private static final long serialVersionUID = 1L;

	private String Action = null;

	public String getAction() {
		return Action;
	}

	public void setAction(String action) {
		Action = action;
	}

}
