/*
 * Copies a StateIndicator, sharing its Date, and adds an int type id and object id, both fixed at
 * construction because neither has a setter.
 */
package com.callaria.pmdb.impl.entity;

import com.callaria.pmdb.api.data.StateIndicator;

/**
 * 状态指标扩展，增加指标类型ID及对象ID属性
 *
 */
public class StateIndicatorExt extends StateIndicator {
	private static final long serialVersionUID = 1L;
	private int typeId;
	private int objectId;

	public StateIndicatorExt(int typeId, int objectId, StateIndicator stateIndicator) {
		super(stateIndicator);
		this.typeId = typeId;
		this.objectId = objectId;
	}

	public int getTypeId() {
		return typeId;
	}

	public int getObjectId() {
		return objectId;
	}
}
