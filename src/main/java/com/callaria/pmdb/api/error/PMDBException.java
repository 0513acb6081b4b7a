/*
 * Unchecked base for PMDB errors, so callers need not declare it; the message and optional cause
 * go straight to RuntimeException.
 */
package com.callaria.pmdb.api.error;

/**
 * PMDB所有异常的基类。
 */
public class PMDBException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PMDBException(String message) {
		super(message);
	}

	public PMDBException(String message, Throwable cause) {
		super(message, cause);
	}
}
