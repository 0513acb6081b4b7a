/*
 * Unchecked CMDB exception for a broken uniqueness constraint, taking a message and an optional
 * cause.
 */
package com.callaria.cmdb.api.error;

/**
 * 违反唯一性约束的异常。
 * 
 */
public class UniqueViolationException extends CMDBException {
	private static final long serialVersionUID = 1L;

	public UniqueViolationException(String message) {
		super(message);
	}

	public UniqueViolationException(String message, Throwable cause) {
		super(message, cause);
	}
}
