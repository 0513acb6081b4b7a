/*
 * Exception for an invalid expression, passing its message and optional cause on to CMDBException.
 */
package com.callaria.cmdb.api.error;

/**
 * 表达式不合法的异常。
 * 
 */
public class ExprInvalidException extends CMDBException {
	private static final long serialVersionUID = 1L;

	public ExprInvalidException(String message) {
		super(message);
	}

	public ExprInvalidException(String message, Throwable cause) {
		super(message, cause);
	}
}
