/*
 * Holds the audit record of a configuration item instance: which instance was audited, for which
 * operation, by whom, when, and with what description. The fields are read and written through
 * plain accessors with no checks.
 */
package com.callaria.coredb.entity;

import java.util.Date;

/**
 * 配置项审核信息
 * 
 */
public class AuditInfo {
	/**
	 * Identifies this audit record itself; the audited instance is named by instanceId.
	 */
	private String id;
	private String instanceId;
	/**
	 * Operation that was audited: "新增", "修改" or "删除".
	 */
	private String operType;
	private String auditorId;
	private Date auditTime;
	private String descr;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public String getAuditorId() {
		return auditorId;
	}

	public void setAuditorId(String auditorId) {
		this.auditorId = auditorId;
	}

	public Date getAuditTime() {
		return auditTime;
	}

	public void setAuditTime(Date auditTime) {
		this.auditTime = auditTime;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}
}
