/*
 * Implements the long-text attribute type, whose display text is the value's string form cut to a
 * length limit from the attribute parameters; RichTextDataType inherits this behaviour.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.model.AttributeParamSet;

/**
 * 长文本数据类型
 * 
 */
public class LongTextDataType extends AbstractDataType {
	public static final String TYPE_CODE = "longText";
	public static final String TYPE_NAME = "长文本";
	public static final String PARAM_MAX_LENGTH = "valueMaxLength";
	public static final int PARAM_MAX_LENGTH_DEFAULT = 4000;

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
		// With no valueMaxLength parameter the limit is 4000, so a 5000-character value shows its
		// first 4000 characters.
		int max = param.getInteger(PARAM_MAX_LENGTH, PARAM_MAX_LENGTH_DEFAULT);
		String text = value.toString();
		return text.substring(0, Math.min(text.length(), max));
	}

	@Override
	public Object loadFromService(AttributeParamSet param, Object value, String serviceData) {
		return value;
	}

}
