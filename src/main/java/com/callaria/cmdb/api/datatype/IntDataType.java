/*
 * Implements the integer attribute type: values pass through loadFromService unchanged, and
 * display text converts any Number to an int, failing with DataInvalidException for other kinds.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.error.DataInvalidException;
import com.callaria.cmdb.api.model.AttributeParamSet;

import java.math.BigDecimal;

/**
 * 整型数据类型
 * 
 */
public class IntDataType extends AbstractDataType {
	public static final String TYPE_CODE = "int";
	public static final String TYPE_NAME = "整型";

	@Override
	public String getCode() {
		return TYPE_CODE;
	}

	@Override
	public String getName() {
		return TYPE_NAME;
	}

	@Override
	public String getDisplayText(AttributeParamSet param, Object value) {
		if (value == null)
			return "";
		return checkValue(value).toString();
	}

	@Override
	public Object loadFromService(AttributeParamSet param, Object value, String serviceData) {
		return value;
	}

	/**
	 * Number.intValue truncates, so a Double 7.9 displays as "7", and a Long beyond int range
	 * wraps instead of failing.
	 */
	private Integer checkValue(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).intValue();
		throw new DataInvalidException(
				String.format("%s数据类型的值类型[value: %s class: %s]不支持", getName(), value, value.getClass().getName()));
	}

}
