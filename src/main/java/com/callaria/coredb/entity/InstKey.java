/*
 * Plain mutable pair of an integer instance id and a template id.
 */
package com.callaria.coredb.entity;

/**
 * 实例key
 * 
 */
public class InstKey { 
	private int idInt;
	
	private String templateId;

	public int getIdInt() {
		return idInt;
	}

	public void setIdInt(int idInt) {
		this.idInt = idInt;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
}
