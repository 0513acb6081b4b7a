/*
 * Base unchecked exception whose cause lives in its own field, so getCause returns that field and
 * setCause can replace or clear it at any time.
 */
package com.callaria.cmdb.api.error;

/**
 * CMDB所有异常的基类。
 * 
 * <p>原因异常保存在本类自己的字段中，以便服务端在异常离开服务前用setCause(null)去掉第三方的原因异常。
 */
public class CMDBException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private Throwable cause;

	public CMDBException(String message) {
		super(message);
	}

	public CMDBException(String message, Throwable cause) {
		// The message-only super constructor is used, so the cause is held only in the field that
		// getCause reads.
		super(message);
		this.cause = cause;
	}

	@Override
	public Throwable getCause() {
		return cause;
	}

	/**
	 * 设置原因异常，可以设为null。
	 */
	public void setCause(Throwable cause) {
		this.cause = cause;
	}
}
