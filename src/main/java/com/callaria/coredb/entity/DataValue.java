/*
 * Contract for an attribute value held by an Instance: get and set the raw value, render display
 * text, give a target value, and expose its Attribute and owning instance.
 */
package com.callaria.coredb.entity;

public interface DataValue {
	/**
	 * 设置值
	 */
	public void setValue(Object value);

	/**
	 * 获取值
	 */
	public Object getValue();

	/**
	 * 获得显示的值
	 * @param isReal
	 */
	public String getDisplayValue(boolean isReal);

	/**
	 * 获得显示的值
	 */
	public String getDisplayValue();

	/**
	 * 获取目标值,如果是对象属性的，获取对象的识别名，如果是枚举属性，返回枚举值的名称
	 */
	public Object getTargetValue();

	/**
	 * 获取关联的属性
	 */
	public Attribute getAttribute();

	/**
	 * 设置所属的对象
	 */
	public void setOwner(Instance owner);
}
