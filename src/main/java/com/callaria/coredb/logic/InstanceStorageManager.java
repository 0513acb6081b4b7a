package com.callaria.coredb.logic;

import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Templet;

import java.util.List;

/**
 * 本接口定义了实例存取的逻辑
 */
public interface InstanceStorageManager {
	void createTable(Templet templet);

	void dropTable(Templet templet);

	void addColumn(Attribute attr);
	
	void addColumn(List<Attribute> attrs);

	void modifyColumn(Attribute attr);

	void dropColumn(Attribute attr);

	/**
	 * Table and column names are raw identifiers, so they should come from the PropertyConfig name
	 * helpers.
	 */
	boolean checkColumnExist(String tableName, String columnName);

	void createIndex(String indexName, String tableName, String columnName);

	void dropIndex(String indexName);
	
	boolean checkRealTableExist(String tableName);
	
	/**
	 * 创建实例集合表
	 * @param templet
	 */
	void createRealTable(Templet templet);
	
	/**
	 * 创建冲突表
	 * @param templet
	 */
	void createResTable(Templet templet);
	
	/**
	 * 为实例集合在表中添加字段
	 * @param attr
	 */
	void addRealColumn(Attribute attr);
	
	/**
	 * 为冲突表添加字段
	 * @param attr
	 */
	void addResColumn(Attribute attr);
	
	/**
	 * 重置表名
	 * @param oldName 旧名称
	 * @param newName 新名称
	 */
	void renameTable(String oldName, String newName);
	
	/**
	 * 重置字段名
	 * @param tableName 表名
	 * @param oldName 旧名称
	 * @param newName 新名称
	 */
	int renameColumn(String tableName, String oldName, String newName);
}
