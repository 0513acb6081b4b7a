/*
 * Pairs an attribute code with an ordered list of values; the constructor turns a single value, an
 * Object[] or null into that list, and the getters read it back.
 */
package com.callaria.cmdb.api.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 配置项的一个属性值，一个属性可以有多个值。
 */
public class AttributeValue implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 属性编码。
	 */
	private String code;

	/**
	 * 属性值列表。
	 */
	private List<Object> values = new ArrayList<Object>();

	/**
	 * @param code 属性编码
	 * @param value 属性值；传入Object[]时表示多个值，传入null时没有值
	 */
	public AttributeValue(String code, Object value) {
		this.code = code;
		// An Object[] is spread into separate values, e.g. new Object[]{"a", "b"} gives size 2;
		// null adds nothing, so size is 0 and getValue returns null; an int[] is not an Object[]
		// and stays one value.
		if (value instanceof Object[]) {
			for (Object v : (Object[]) value)
				values.add(v);
		} else if (value != null)
			values.add(value);
	}

	public String getCode() {
		return code;
	}

	/**
	 * 第一个值，没有值时返回null。
	 */
	public Object getValue() {
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * 所有值，返回的是内部列表，可直接修改。
	 */
	public List<Object> getValues() {
		return values;
	}

	public int size() {
		return values.size();
	}

	public boolean isMultiValue() {
		return values.size() > 1;
	}

	@Override
	public String toString() {
		// The whole list is printed only when there are two or more values, otherwise the single
		// value or null.
		return String.format("属性值[code: %s value: %s]", code, isMultiValue() ? values : getValue());
	}
}
