/*
 * Unchecked CMDB exception for runtime environment problems, taking a message and an optional
 * cause.
 */
package com.callaria.cmdb.api.error;

/**
 * 运行环境异常。
 * 
 */
public class EnvironmentException extends CMDBException {
	private static final long serialVersionUID = 1L;

	public EnvironmentException(String message) {
		super(message);
	}

	public EnvironmentException(String message, Throwable cause) {
		super(message, cause);
	}
}
