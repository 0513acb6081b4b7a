/*
 * Implements the short-text attribute type: loading passes values through, and display text is the
 * value's string form truncated to the valueMaxLength parameter, default 256.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.model.AttributeParamSet;

/**
 * 短文本数据类型
 * 
 */
public class TextDataType extends AbstractDataType {
	public static final String TYPE_CODE = "text";
	public static final String TYPE_NAME = "文本";
	public static final String PARAM_MAX_LENGTH = "valueMaxLength";
	public static final int PARAM_MAX_LENGTH_DEFAULT = 256;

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
		String text = value.toString();
		// Math.min keeps substring in range: with limit 256, a 10-character value is returned
		// whole and a 300-character one is cut to 256.
		return text.substring(0, Math.min(text.length(), param.getInteger(PARAM_MAX_LENGTH, PARAM_MAX_LENGTH_DEFAULT)));
	}

	@Override
	public Object loadFromService(AttributeParamSet param, Object value, String serviceData) {
		return value;
	}

}
