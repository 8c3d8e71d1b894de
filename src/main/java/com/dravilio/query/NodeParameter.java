/*
 * One form field of a node instance: a label, a value and read, write and required flags. The
 * constructor sets them all and no setters exist; the value is held by reference, whatever object
 * was passed.
 */
package com.dravilio.query;

import java.io.Serializable;

/**
 * 节点实例的参数（表单字段）：标签、值，以及是否可读、可写、必须
 */
public class NodeParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String label = null;

	private Object value = null;

	private boolean readable = false;

	private boolean writable = false;

	private boolean required = false;

	public NodeParameter(String label, Object value, boolean readable,
			boolean writable, boolean required) {
		this.label = label;
		this.value = value;
		this.readable = readable;
		this.writable = writable;
		this.required = required;
	}

	public String getLabel() {
		return label;
	}

	public Object getValue() {
		return value;
	}

	public boolean isReadable() {
		return readable;
	}

	public boolean isWritable() {
		return writable;
	}

	public boolean isRequired() {
		return required;
	}
}
