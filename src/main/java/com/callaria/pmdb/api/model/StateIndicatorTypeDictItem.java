/*
 * Bean for one dictionary entry of a state indicator type: the int type id it belongs to, a raw
 * state value and that value's display name.
 */
package com.callaria.pmdb.api.model;

import java.io.Serializable;

/**
 * 状态指标的字典项：状态值及其文字描述。
 */
public class StateIndicatorTypeDictItem implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 所属状态指标类型id */
	private int typeId;
	/** 状态值 */
	private String value;
	/** 状态值的名称 */
	private String name;

	public StateIndicatorTypeDictItem() {
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// typeId is left out, so entries from different types with the same value print alike.
		return String.format("字典项[value: %s name: %s]", value, name);
	}
}
