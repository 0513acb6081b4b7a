/*
 * Unchecked, so callers of the insert method need not declare it; it carries only a message.
 */
package com.callaria.component.bizcode;

/**
 * 新增字典时，同一字典类型下已经存在相同id或相同编码的字典。
 */
public class DuplicateBizCodeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DuplicateBizCodeException(String message) {
		super(message);
	}
}
