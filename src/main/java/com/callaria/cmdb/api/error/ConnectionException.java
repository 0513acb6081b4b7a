/*
 * Unchecked CMDB exception for connection failures, with an optional cause passed to the base
 * class.
 */
package com.callaria.cmdb.api.error;

/**
 * 连接异常。
 * 
 */
public class ConnectionException extends CMDBException {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
