/*
 * Supplies a fixed column type, varchar2(50), ignoring both the params map and the database type,
 * and exposes a shared instance in a public static field.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.coredb.datatype.AbstractDataType;

import java.util.Map;

public class UnknownDataType extends AbstractDataType {
	public static UnknownDataType INSTANCE = new UnknownDataType();

	/* (non-Javadoc)
	 * @see com.callaria.coredb.datatype.AbstractDataType#getDbDataType(java.util.Map, java.lang.String)
	 */
	@Override
	public String getDbDataType(Map params, String dbType) {
		return "varchar2(50)";
	}

}
