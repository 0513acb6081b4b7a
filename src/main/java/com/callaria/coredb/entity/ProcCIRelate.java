/*
 * Links a process object to a CI instance by id, and loads the instance itself on demand through
 * the instance facade.
 */
package com.callaria.coredb.entity;

import com.callaria.coredb.logic.CoreDBFactory;

import org.apache.commons.lang.StringUtils;

/**
 * 流程与CI实例的关联
 * 
 * 
 */
public class ProcCIRelate {
	private String id;
	private String procObjId;
	private String resId;
	private String tracedResultId;
	private Instance res;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getProcObjId() {
		return procObjId;
	}
	public void setProcObjId(String procObjId) {
		this.procObjId = procObjId;
	}
	public Instance getRes() {
		// Loads only when nothing is cached and resId is non-empty; a loaded instance is returned
		// on later calls without rechecking resId, and a null result leads to another load on the
		// next call.
		if(res == null && StringUtils.isNotEmpty(resId)){
			res = CoreDBFactory.getInstance().getInstanceFacade().loadInstance(resId);
		}
		return res;
	}
	public String getResId() {
		return resId;
	}
	public void setResId(String resId) {
		this.resId = resId;
	}
	public String getTracedResultId() {
		return tracedResultId;
	}
	public void setTracedResultId(String tracedResultId) {
		this.tracedResultId = tracedResultId;
	}
}
