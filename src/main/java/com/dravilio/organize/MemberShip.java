/*
 * Serializable link between one user and one department: user holds the user id, group the
 * department id and name the user's name; all ids start at 0 and name at null.
 */
package com.dravilio.organize;

import java.io.Serializable;

/**
 * 用户与部门的隶属关系；user为用户ID，group为部门ID，name为用户名
 */
public class MemberShip implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id = 0;

	private long user = 0;

	private long group = 0;

	private String name = null;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUser() {
		return user;
	}

	public void setUser(long user) {
		this.user = user;
	}

	public long getGroup() {
		return group;
	}

	public void setGroup(long group) {
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
