/*
 * Unchecked CMDB exception for invalid data, built from a message only.
 */
package com.callaria.cmdb.api.error;

/**
 * 数据不合法的异常。
 * 
 */
public class DataInvalidException extends CMDBException {
	private static final long serialVersionUID = 1L;

	public DataInvalidException(String message) {
		super(message);
	}
}
