/*
 * Implements the floating-point attribute type: values pass through loadFromService unchanged, and
 * display text converts any Number to a double, rejecting other value kinds with a
 * DataInvalidException.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.error.DataInvalidException;
import com.callaria.cmdb.api.model.AttributeParamSet;

import java.math.BigDecimal;

/**
 * 浮点型数据类型
 * 
 */
public class FloatDataType extends AbstractDataType {
	public static final String TYPE_CODE = "float";
	public static final String TYPE_NAME = "浮点型";
	public static final String PARAM_PRECISION = "precision";
	public static final int PARAM_PRECISION_DEFAULT = 2;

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
	 * Uses Number.doubleValue, so an Integer 3 displays as "3.0"; a String such as "3.5" is not
	 * parsed and raises DataInvalidException naming the type, the value and its class.
	 */
	private Double checkValue(Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).doubleValue();
		throw new DataInvalidException(
				String.format("%s数据类型的值类型[value: %s class: %s]不支持", getName(), value, value.getClass().getName()));
	}

}
