/*
 * Unchecked PMDBException subtype for runtime environment errors; both constructors pass their
 * arguments straight to the base class.
 */
package com.callaria.pmdb.api.error;

/**
 * 运行环境异常。
 */
public class EnvironmentException extends PMDBException {
	private static final long serialVersionUID = 1L;

	public EnvironmentException(String message) {
		super(message);
	}

	public EnvironmentException(String message, Throwable cause) {
		super(message, cause);
	}
}
