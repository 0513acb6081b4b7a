/*
 * Implements the reference attribute type: loadFromService forwards to the data service's
 * getExtraDataTypeValue under the "refer" code, and display text is that lookup's "displayText"
 * result.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.model.AttributeParamSet;

/**
 * 引用数据类型
 */
public class ReferDataType extends AbstractDataType {
	public static final String TYPE_CODE = "refer";
	public static final String TYPE_NAME = "引用";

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
			// A null lookup result becomes an empty string, so an unresolved reference displays
			// blank.
			return text == null ? "" : (String) text;
		}
	}

	@Override
	public Object loadFromService(AttributeParamSet param, Object value, String serviceData) {
		return getDataService().getExtraDataTypeValue(TYPE_CODE, param, value, serviceData);
	}

}
