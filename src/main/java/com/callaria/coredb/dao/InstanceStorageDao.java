/*
 * Declares schema changes for instance storage rather than row access: tables are created, dropped
 * and renamed per Templet, and columns added, modified, dropped or renamed per Attribute. Table
 * and column existence checks and index creation and removal take plain name strings. renameColumn
 * returns an int while renameTable returns nothing.
 */
package com.callaria.coredb.dao;

import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Templet;

import java.util.List;

public interface InstanceStorageDao {

	public void createTable(Templet templet);
	
	public void createRealTable(Templet templet);
	
	public void createResTable(Templet templet);

	public void dropTable(Templet templet);

	public void addColumn(Attribute attribute);

	public void addColumn(java.util.List<Attribute> attrList);
	
	public void addResColumn(Attribute attribute);

	public void modifyColumn(Attribute attribute);

	public void dropColumn(Attribute attribute);
	
	public boolean checkColumnExist(String tableName, String columnName);

	public void createIndex(String indexName, String tableName, String columnName);

	public void dropIndex(String indexName);
	
	public boolean checkTableExist(String tableName);

	public void addRealColumn(Attribute attribute);

	void renameTable(String oldTableName, String newTableName);

	int renameColumn(String tableName, String oldColumnName, String newColumnName);

}
