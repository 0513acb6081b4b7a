/*
 * Holds one pairing of a group id with a template id, both strings, with plain getters and
 * setters.
 */
package com.callaria.coredb.model.entity;

/**
 * 采集型指标与采集模板组映射关系表
 */
public class PerfGroupTempletMapping {
	
	private String groupId;
	private String templetId;
	
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getTempletId() {
		return templetId;
	}
	public void setTempletId(String templetId) {
		this.templetId = templetId;
	}
		
}
