package com.callaria.coredb.model.entity;

/**
 * 采集型指标与采集组映射关系表
 */
public class PerfIndictorGroupMapping {
	
	/**
	 * The perf indicator type id is an int, while the group id is a string.
	 */
	private int typeId;
	private String groupId;
	
	/**
	 * Returns 0 when the type id was never set, since the field is a primitive int.
	 */
	public int getTypeId() {
		return typeId;
	}
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
		
}
