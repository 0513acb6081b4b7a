/*
 * Handles attributes of unknown type: the standard display text is just toString of the value,
 * while the overloads taking a target type code ask the data service under that code instead of
 * "unknown".
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.model.AttributeParamSet;

/**
 * 未知数据类型
 * 
 */
public class UnknownDataType extends AbstractDataType {
	public static final String TYPE_CODE = "unknown";
	public static final String TYPE_NAME = "未知";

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
		else
			return value.toString();
	}

	// 按指定的数据类型编码从数据服务获取显示文本
	public String getDisplayText(AttributeParamSet param, String targetDataTypeCode, Object value) {
		if (value == null)
			return "";
		else {
			// Unlike the two-argument overload, a null service result comes back as null here, not
			// as an empty string.
			Object result = loadFromService(targetDataTypeCode, param, value, "displayText");
			return result == null ? null : result.toString();
		}
	}

	@Override
	public Object loadFromService(AttributeParamSet param, Object value, String serviceData) {
		// 该方法是接口要求
		return getDataService().getExtraDataTypeValue(TYPE_CODE, param, value, serviceData);
	}

	/**
	 * Lets the caller choose the lookup code; passing "refer" gives the same call
	 * ReferDataType.loadFromService makes.
	 */
	public Object loadFromService(String targetDataTypeCode, AttributeParamSet param, Object value, String serviceData) {
		return getDataService().getExtraDataTypeValue(targetDataTypeCode, param, value, serviceData);
	}
}
