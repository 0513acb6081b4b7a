/*
 * Identifies the user performing coredb operations; id and name are set once in the constructor,
 * have no setters, and the object is Serializable.
 */
package com.callaria.coredb.environment;

import java.io.Serializable;

/**
 * coredb操作用户
 * 
 */
public class CoreDBUser implements Serializable {
	private static final long serialVersionUID = 1L;
	private String userId;
	private String userName;

	public CoreDBUser(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}
}
