/*
 * A text type for passwords that keeps TextDataType's pass-through loading but masks display text
 * for every value, null included.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.model.AttributeParamSet;

/**
 * 口令数据类型
 * 
 * 
 */
public class PasswordDataType extends TextDataType {
	public static final String TYPE_CODE = "password";
	public static final String TYPE_NAME = "口令";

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
		//不管多长的口令都显示8个*号
		return "********";
	}

}
