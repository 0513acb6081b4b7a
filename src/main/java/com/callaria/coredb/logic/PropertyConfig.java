/*
 * Maps a template code to its instance table name and its instance-collection table name by
 * prepending a configurable prefix. The Object code, in any letter case, is fixed to RES_Object
 * and RES_Object_Real instead. The prefixes are static but set through instance setters, so
 * setting them on any instance changes the names for every caller.
 */
package com.callaria.coredb.logic;

public class PropertyConfig {
	public static final String CODE_OBJECT = "Object";
	
	public static final String CODE_REAL_OBJECT = "Object_Real";

	private static String tableNamePrefix = "res_inst_";

	private static String realTableNamePrefix = "res_real_";
	
	public static String getTableNamePrefix() {
		return tableNamePrefix;
	}

	public void setTableNamePrefix(String tableNamePrefix) {
		PropertyConfig.tableNamePrefix = tableNamePrefix;
	}

	public static String getRealTableNamePrefix() {
		return realTableNamePrefix;
	}

	public void setRealTableNamePrefix(String realTableNamePrefix) {
		PropertyConfig.realTableNamePrefix = realTableNamePrefix;
	}

	/**
	 * 取模板对应的实例表名称
	 * 
	 * @param templetCode
	 *            模板代码
	 * @return 表名
	 */
	public static String getTableName(String templetCode) {
		// Example: with the default prefix, code Host yields res_inst_Host, while object or OBJECT
		// both yield RES_Object.
		String result = null;
		/** Object对象，必须映射现有的res_object表 */
		if (CODE_OBJECT.equalsIgnoreCase(templetCode))
			result = "RES_Object";
		else
			result = new StringBuilder().append(tableNamePrefix).append(
					templetCode).toString();
		return result;
	}

	/**
	 * 取模板对应的实例集合表名称
	 * 
	 * @param templetCode
	 *            模板代码
	 * @return 表名
	 */
	public static String getRealTableName(String templetCode) {
		String result = null;
		/** Object对象，必须映射现有的res_object_real表 */
		if (CODE_OBJECT.equalsIgnoreCase(templetCode))
			result = "RES_Object_Real";
		else
			result = new StringBuilder().append(realTableNamePrefix).append(
					templetCode).toString();
		return result;
	}
}
