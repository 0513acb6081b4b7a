/*
 * Dictionary data type whose raw value is a dict item id, resolved through the model service: the
 * display text is the item's name, and a full load returns the item itself.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.error.DataInvalidException;
import com.callaria.cmdb.api.model.AttributeParamSet;
import com.callaria.cmdb.api.model.DictItem;

/**
 * 专用于配置项模板、关系模板中描述的数据类型：<br>
 * 字典
 */
public class DictDataType extends AbstractDataType {

	public final static String TYPE_CODE = "dict";
	public final static String TYPE_NAME = "字典";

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
		final Object result = loadFromService(param, value, DataType.LOAD_TYPE_DISPLAYTEXT);
		// An id with no dict item gives an empty string rather than null.
		if (result == null)
			return "";
		else
			return (String) result;
	}

	@Override
	public Object loadFromService(AttributeParamSet param, Object value, String type) {
		if (value == null)
			return null;
		final String dictId = checkValue(value);
		// Load types match case-insensitively; a null or any other type falls through to
		// IllegalArgumentException, while a non-String value fails first in checkValue.
		if (DataType.LOAD_TYPE_DISPLAYTEXT.equalsIgnoreCase(type)) {
			final DictItem dictItem = getModelService().getDictItemById(dictId);
			if (dictItem != null)
				return dictItem.getName();
			else
				return null;
		} else if (DataType.LOAD_TYPE_FULL.equalsIgnoreCase(type))
			return getModelService().getDictItemById(dictId);
		else
			throw new IllegalArgumentException(String.format("不支持的加载类型[%s]", type));
	}

	private String checkValue(Object value) {
		// Only String ids are accepted; a numeric id is rejected, not converted.
		if ((value instanceof String) == false)
			throw new DataInvalidException(String.format("字典数据类型的值必须是String类型，目前传入了[value: %s class: %s]", value, value.getClass().getName()));
		return (String) value;
	}
}
