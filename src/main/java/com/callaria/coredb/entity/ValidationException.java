/*
 * Checked exception thrown when an attribute value fails validation; it carries only a message.
 */
package com.callaria.coredb.entity;

/**
 * 属性值校验失败的异常
 * 
 */
public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
