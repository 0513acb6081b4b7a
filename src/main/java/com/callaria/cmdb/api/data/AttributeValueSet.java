/*
 * Holds a configuration item's attribute values in insertion order, keyed by the lower-cased
 * attribute code so that lookups ignore case. add, get, contains and remove all lower-case the
 * code before using the map. Iteration and toArray return the values in the order their codes were
 * first added.
 */
package com.callaria.cmdb.api.data;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 配置项中属性值的集合，每个属性都是使用AttributeValue来表示；<br>
 * 注意：该集合在内部存储每个属性时，没有考虑属性的存储方式，如果要知道某个属性具体的存储方式，
 * 调用需要查询下具体模板相应属性的定义，以便对取得的属性值做特殊处理。
 */
public class AttributeValueSet implements Serializable, Iterable<AttributeValue> {
	private static final long serialVersionUID = 1L;

	// 键为小写的属性编码
	private Map<String, AttributeValue> values = new LinkedHashMap<String, AttributeValue>();

	/**
	 * 添加一个属性值；<br>
	 * 当前方法不依赖于模板定义中的属性存放方式，需要自己组织属性值，比如：传入属性S1有多个值时使用new AttributeValue("S1", new Object[] { value1, value2 })；<br>
	 */
	public void add(AttributeValue attributeValue) {
		// A second add with the same code in any case replaces the earlier value but keeps its
		// place: add("S1", a) then add("s1", b) leaves one entry under "s1" holding b.
		values.put(attributeValue.getCode().toLowerCase(), attributeValue);
	}

	/**
	 * 添加一个属性值；<br>
	 * 当前方法不依赖于模板定义中的属性存放方式，需要自己组织属性值，比如：传入属性S1有多个值时使用add("S1", new Object[] { value1, value2 })；<br>
	 */
	public void add(String code, Object value) {
		add(new AttributeValue(code, value));
	}

	public void clear() {
		values.clear();
	}

	public boolean contains(String attrCode) {
		return values.containsKey(attrCode == null ? null : attrCode.toLowerCase());
	}

	public AttributeValue get(String attrCode) {
		// attrCode must not be null here, because toLowerCase is called on it directly; a missing
		// code returns null.
		return values.get(attrCode.toLowerCase());
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public Iterator<AttributeValue> iterator() {
		return values.values().iterator();
	}

	public AttributeValue remove(String attrCode) {
		return values.remove(attrCode == null ? null : attrCode.toLowerCase());
	}

	public int size() {
		return values.size();
	}

	public AttributeValue[] toArray() {
		return values.values().toArray(new AttributeValue[0]);
	}

	@Override
	public String toString() {
		if (values == null)
			return "无属性值";
		return values.toString();
	}
}
