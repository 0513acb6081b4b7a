/*
 * Reference data type whose raw value is the id of another configuration item in the global data
 * region. The display text comes from a query on that id and is the display name of the first
 * match. A full load fetches the instance by id through the data service.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.error.DataInvalidException;
import com.callaria.cmdb.api.model.AttributeParamSet;
import com.callaria.cmdb.api.model.QueryCondition;
import com.callaria.cmdb.api.model.QueryRequest;

/**
 * 专用于配置项模板、关系模板中描述的数据类型：<br>
 * 直接引用
 */
public class DirectReferDataType extends AbstractDataType {

	public final static String TYPE_CODE = "directRefer";
	public final static String TYPE_NAME = "直接引用";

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
		if (result == null)
			return "";
		else
			return (String) result;
	}

	@Override
	public Object loadFromService(AttributeParamSet param, Object value, String type) {
		if (value == null)
			return null;
		final String targetId = checkValue(value);
		// The type is matched case-insensitively, and any other type throws
		// IllegalArgumentException.
		if (DataType.LOAD_TYPE_DISPLAYTEXT.equalsIgnoreCase(type)) {
			// The query passes "Object" and an id condition, and only its first result is read; an
			// empty or null result gives null, which is shown as an empty string.
			Instance[] result = getDataService().getInstanceByQuery(GlobalDataRegion.INSTANCE, "Object",
					new QueryRequest(0, 1, new QueryCondition("id", targetId)));
			if (result != null && result.length > 0)
				return result[0].getDisplayName();
			else
				return null;
		} else if (DataType.LOAD_TYPE_FULL.equalsIgnoreCase(type))
			return getDataService().getInstanceById(GlobalDataRegion.INSTANCE, targetId);
		else
			throw new IllegalArgumentException(String.format("不支持的加载类型[%s]", type));
	}

	private String checkValue(Object value) {
		// Non-String ids are rejected before any service call.
		if ((value instanceof String) == false)
			throw new DataInvalidException(String.format("引用数据类型的值必须是String类型，目前传入了[value: %s class: %s]", value, value.getClass().getName()));
		return (String) value;
	}
}
