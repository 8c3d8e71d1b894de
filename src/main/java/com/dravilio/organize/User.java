/*
 * Serializable user account with a numeric id, a login id, a display name, a password, a status
 * code and an email; the id starts at 0 and the strings at null.
 */
package com.dravilio.organize;

import java.io.Serializable;

/**
 * 用户；status取UserStatusType中的值
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id = 0;

	private String loginid = null;

	private String name = null;

	private String password = null;

	private String status = null;

	private String email = null;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLoginid() {
		return loginid;
	}

	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stores the value exactly as given; no hashing or check happens here.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Any string is accepted; the test helper addUser sets "1".
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
