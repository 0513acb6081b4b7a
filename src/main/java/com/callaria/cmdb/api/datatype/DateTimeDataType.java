/*
 * Date-time data type that renders a Date with the pattern yyyy-MM-dd HH:mm:ss and loads a value
 * by returning it unchanged.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.error.DataInvalidException;
import com.callaria.cmdb.api.model.AttributeParamSet;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 专用于配置项模板、关系模板中描述的数据类型：<br>
 * 日期时间
 */
public class DateTimeDataType extends AbstractDataType {

	public final static String TYPE_CODE = "datetime";
	public final static String TYPE_NAME = "日期时间";
	private final static SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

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
		Date date = checkValue(value);
		// The one SimpleDateFormat is shared by all calls and is not thread-safe, so formatting is
		// serialized on it.
		synchronized (FORMAT_DATETIME) {
			return FORMAT_DATETIME.format(date);
		}
	}

	@Override
	public Object loadFromService(AttributeParamSet param, Object value, String type) {
		return value;
	}

	private Date checkValue(Object value) {
		// Any non-Date value, such as a String holding a date, is rejected with
		// DataInvalidException.
		if ((value instanceof Date) == false)
			throw new DataInvalidException(String.format("日期时间型数据类型的值必须是Date类型，目前传入了[value: %s class: %s]", value, value.getClass().getName()));
		return (Date) value;
	}
}
