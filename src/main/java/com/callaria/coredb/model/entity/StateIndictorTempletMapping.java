/*
 * Holds one pairing of a numeric state indicator type id with a template id string, with plain
 * getters and setters.
 */
package com.callaria.coredb.model.entity;

/**
 * 状态型指标类型与模板映射关系表
 */
public class StateIndictorTempletMapping {
	
	private int typeId;
	private String templetId;
	
	public int getTypeId() {
		return typeId;
	}
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getTempletId() {
		return templetId;
	}
	public void setTempletId(String templetId) {
		this.templetId = templetId;
	}
		
}
