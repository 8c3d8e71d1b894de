/*
 * Serializable department record with an id, a name and the parent department's id, where 0 marks
 * a department with no parent; the id starts at 0.
 */
package com.dravilio.organize;

import java.io.Serializable;

/**
 * 组织机构(部门)；Parent为上级部门ID，0表示没有上级部门
 */
public class Department implements Serializable {
	private static final long serialVersionUID = 1L;

	private long ID = 0;

	private String Name = null;

	private long Parent = 0;

	public long getID() {
		return ID;
	}

	public void setID(long id) {
		ID = id;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public long getParent() {
		return Parent;
	}

	public void setParent(long parent) {
		Parent = parent;
	}
}
