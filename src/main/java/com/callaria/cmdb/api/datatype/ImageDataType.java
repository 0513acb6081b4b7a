/*
 * Implements the image attribute type: display text for a non-null value is the result of
 * loadFromService with the "displayText" key, and null yields an empty string.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.model.AttributeParamSet;

/**
 * 图片数据类型
 * 
 */
public class ImageDataType extends AbstractDataType {
	public static final String TYPE_CODE = "image";
	public static final String TYPE_NAME = "图片";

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
		else {
			Object text = loadFromService(param, value, "displayText");
			// The cast means any non-null, non-String result would throw ClassCastException.
			return text == null ? "" : (String) text;
		}
	}

	@Override
	public Object loadFromService(AttributeParamSet param, Object value, String serviceData) {
		return "图片未实现";
	}

}
