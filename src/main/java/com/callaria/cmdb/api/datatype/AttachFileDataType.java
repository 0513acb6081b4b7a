/*
 * Attachment data type whose load returns one fixed text for every value and every load type.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.model.AttributeParamSet;

/**
 * 专用于配置项模板、关系模板中描述的数据类型：<br>
 * 附件
 */
public class AttachFileDataType extends AbstractDataType {

	public final static String TYPE_CODE = "attachFile";
	public final static String TYPE_NAME = "附件";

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
		// Null is shown as an empty string; any other value shows the fixed text, since the load
		// never returns null.
		if (value == null)
			return "";
		final Object result = loadFromService(param, value, DataType.LOAD_TYPE_DISPLAYTEXT);
		if (result == null)
			return "";
		else
			return (String) result;
	}

	@Override
	public Object loadFromService(AttributeParamSet param, Object value, String type) {
		return "附件未实现";
	}

}
