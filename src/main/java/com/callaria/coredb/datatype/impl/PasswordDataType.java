/*
 * Text attribute whose display value is masked and which never yields a search condition.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.coredb.entity.Instance;

import java.util.Map;

// 密码字段
public class PasswordDataType extends TextDataType {

@Override
public String parseDisplayValue(Map params, Object value) {
 String displayVal = super.parseDisplayValue(params, value);
 // Each character except line terminators becomes *, showing length but not content; a null
 // display value becomes "".
 return displayVal == null ? "" : displayVal.replaceAll(".", "*");
}
	
@Override
public Object saveDataValue(String attrId, Map param, Instance instance, Object value) {
	return super.saveDataValue(attrId, param, instance, value);
}

@Override
public String getSqlQueryStr(String dbType, Map params, Object value) {
  return null;
}
}
