/*
 * Adds the owning object id and indicator type id to a state history record. The base fields are
 * built from the given record by the parent's constructor, and getSuper goes the other way,
 * producing a plain StateIndicatorHistory without the two ids.
 */
package com.callaria.pmdb.impl.entity;

import com.callaria.common.util.DateUtil;
import com.callaria.pmdb.api.data.StateIndicatorHistory;

/**
 * 状态指标信息扩展，增加对象ID及指标类型ID属性
 *
 */
public class StateIndicatorHistoryExt extends StateIndicatorHistory {
	private static final long serialVersionUID = 1L;
	private int objectId;
	private int typeId;
	
	/**
	 * Leaves both objectId and typeId at 0.
	 */
	public StateIndicatorHistoryExt() {
	}
	
	public StateIndicatorHistoryExt(int objectId, int typeId, StateIndicatorHistory stateIndicatorHistory) {
		super(stateIndicatorHistory);
		this.objectId = objectId;
		this.typeId = typeId;
	}
	
	public StateIndicatorHistory getSuper() {
		return new StateIndicatorHistory(this);
	}
	
	public int getTypeId() {
		return typeId;
	}
	
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}
	
	public int getObjectId() {
		return objectId;
	}
	
	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}
	
	@Override
	public String toString() {
		// The two added ids are not printed; both times go through DateUtil.format.
		return String.format("状态扩展[instanceId: %s typeCode: %s time: %s~%s value: %s lastValue: %s count: %d]",
				getInstanceId(), getTypeCode(), DateUtil.format(getFirstTime()), DateUtil.format(getLastTime()),
				getValue(), getLastValue(), getCount());
	}
}
