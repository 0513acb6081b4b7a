/*
 * A data type with no rendering: both parse methods return null, and validate accepts every value
 * without throwing.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.entity.ValidationException;

import java.util.Map;

public class SimpleDataType extends AbstractDataType {	
	@Override
	public String parseDisplayValue(Map params, Object value) {
		return null;
	}

	@Override
	public String parseHtmlStr(int renderType, Map params, Object value) {
		return null;
	}

	@Override
	public void validate(Map params, Object value) throws ValidationException  {		
	}
}
