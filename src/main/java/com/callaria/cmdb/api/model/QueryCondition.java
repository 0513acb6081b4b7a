/*
 * Carries one field, operator and value for a query; the two-argument constructor defaults the
 * operator to EQUALS, and with no setters a condition is fixed once built.
 */
package com.callaria.cmdb.api.model;

import java.io.Serializable;

/**
 * 单个查询条件：字段、操作符及值。
 */
public class QueryCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 字段（属性编码）。
	 */
	private String field;

	/**
	 * 操作符。
	 */
	private QueryOperator operator;

	/**
	 * 值；BETWEEN时为长度为2的数组或集合，IN时为数组或集合。
	 */
	private Object value;

	/**
	 * 建立一个等于条件。
	 */
	public QueryCondition(String field, Object value) {
		this(field, QueryOperator.EQUALS, value);
	}

	public QueryCondition(String field, QueryOperator operator, Object value) {
		this.field = field;
		this.operator = operator;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public QueryOperator getOperator() {
		return operator;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		// A null operator prints as null instead of failing on getCode.
		return String.format("查询条件[%s %s %s]", field, operator == null ? null : operator.getCode(), value);
	}
}
