/*
 * Immutable pair of a column name and its SQL type text, describing one column of a performance
 * indicator table.
 */
package com.callaria.coredb.indictor.dao.ibatis;

/**
 * 性能指标表的列定义：列名及列类型，例如 cpu_use number(38, 2)
 */
public class ColumnDefine {
	private String name;
	private String type;

	public ColumnDefine(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
