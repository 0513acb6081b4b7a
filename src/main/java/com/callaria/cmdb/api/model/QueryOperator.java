/*
 * Lists the query comparison operators, each with a numeric value, a code written as its symbol or
 * keyword, and a display name. checkByValue and checkByCode scan every constant and throw
 * IllegalArgumentException when nothing matches.
 */
package com.callaria.cmdb.api.model;

/**
 * 查询操作符枚举。
 */
public enum QueryOperator {
	/**
	 * 等于。
	 */
	EQUALS(0, "=", "等于"),

	/**
	 * 像。
	 */
	LIKE(1, "like", "像"),

	/**
	 * 大于。
	 */
	GREATER(2, ">", "大于"),

	/**
	 * 小于。
	 */
	LESS(3, "<", "小于"),

	/**
	 * 在区间中。
	 */
	BETWEEN(4, "between", "在区间中"),

	/**
	 * 在值列表中。
	 */
	IN(5, "in", "在值列表中");

	private int value;

	private String code;

	private String name;

	QueryOperator(int value, String code, String name) {
		this.value = value;
		this.code = code;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public static QueryOperator checkByValue(int value) {
		for (QueryOperator type : QueryOperator.values())
			if (type.value == value)
				return type;
		throw new IllegalArgumentException(String.format("未知的QueryOperator枚举类型[%d]", value));
	}

	/**
	 * Codes match ignoring case, so "LIKE" and "Between" resolve; a null code matches nothing and
	 * throws.
	 */
	public static QueryOperator checkByCode(String code) {
		for (QueryOperator type : QueryOperator.values())
			if (type.code.equalsIgnoreCase(code))
				return type;
		throw new IllegalArgumentException(String.format("未知的QueryOperator枚举类型[%s]", code));
	}
}
