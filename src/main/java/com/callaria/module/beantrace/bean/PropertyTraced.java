/*
 * Represents one property captured in a version: name, label, raw value and display text, flagged
 * dynamic when it comes from the object's dynamic properties. A composite property holds groups of
 * sub-properties, each group a CompositeProperty, and BeanTraceFacade writes and rebuilds this
 * tree from property rows. getValueAsString gives the text that is stored as the value column.
 */
package com.callaria.module.beantrace.bean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 一个版本中被追踪的属性：简单属性、动态属性，或带有若干组子属性的组合属性。
 */
public class PropertyTraced {
	private String name;
	private String label;
	private Object value;
	private String displayValue;
	private boolean dynamic;
	/**
	 * A property is composite exactly when this list is non-empty; each element is one group of
	 * sub-properties, in group order.
	 */
	private List<CompositeProperty> composites = new ArrayList<CompositeProperty>();

	/**
	 * 组合属性中的一组子属性。
	 */
	public static class CompositeProperty {
		private List<PropertyTraced> properties = new ArrayList<PropertyTraced>();

		/**
		 * Returns the added property so the caller can keep filling it in.
		 */
		public PropertyTraced addProperty(PropertyTraced property) {
			properties.add(property);
			return property;
		}

		public List<PropertyTraced> getProperties() {
			return properties;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * 值的文本形式：数组以逗号连接，日期为yyyy-MM-dd HH:mm:ss
	 */
	public String getValueAsString() {
		if (value == null)
			return null;
		// Only Object[] is joined, for example {"a","b"} becomes "a,b"; a primitive array falls
		// through to toString.
		if (value instanceof Object[])
			return StringUtils.join((Object[]) value, ",");
		if (value instanceof Date)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		return value.toString();
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public boolean isComposite() {
		return !composites.isEmpty();
	}

	/**
	 * Returns the added group so sub-properties can be added to it directly.
	 */
	public CompositeProperty addComposite(CompositeProperty composite) {
		composites.add(composite);
		return composite;
	}

	public List<CompositeProperty> getComposites() {
		return composites;
	}
}
