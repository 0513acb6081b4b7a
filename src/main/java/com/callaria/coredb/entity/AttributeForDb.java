/*
 * Holds one attribute's database column: its name, its value, the column type used when creating a
 * table, and the SQL fragment used when the attribute serves as a query condition.
 */
package com.callaria.coredb.entity;

/**
 * 属性的数据库列信息：列名、列值、列类型（建表时使用）及作为查询条件时的SQL片段
 */
public class AttributeForDb {
	private String name;
	private Object value;
	private String type;
	private String sqlStr;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSqlStr() {
		return sqlStr;
	}

	public void setSqlStr(String sqlStr) {
		this.sqlStr = sqlStr;
	}
}
