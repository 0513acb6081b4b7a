/*
 * Unchecked CMDB exception for illegal parameters, built from a message only.
 */
package com.callaria.cmdb.api.error;

/**
 * 参数不合法的异常。
 * 
 */
public class IllegalParameterException extends CMDBException {
	private static final long serialVersionUID = 1L;

	public IllegalParameterException(String message) {
		super(message);
	}
}
