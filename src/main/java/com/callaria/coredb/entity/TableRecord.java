package com.callaria.coredb.entity;

import java.util.List;

/**
 * 动态表的一条记录：表名及各列
 * 
 */
public class TableRecord {
	private String tableName;
	private List<AttributeForDb> columns;

	/**
	 * The list is kept as given, not copied, so later changes by the caller show up here.
	 */
	public TableRecord(String tableName, List<AttributeForDb> columns) {
		this.tableName = tableName;
		this.columns = columns;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Returns the list given to the constructor, so callers may add columns to it.
	 */
	public List<AttributeForDb> getColumns() {
		return columns;
	}
}
