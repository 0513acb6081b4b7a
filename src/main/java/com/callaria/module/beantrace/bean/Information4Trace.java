/*
 * Carries the extra facts recorded with one version of a traced object: version number, operation
 * type, auditor and recorder ids and names, and the trunk the version belongs to. BeanTraceFacade
 * copies every field into a new TracedResult when recording, and TracedResult extends this class,
 * so the same fields also act as query conditions.
 */
package com.callaria.module.beantrace.bean;

/**
 * 记录一个版本时的附加信息：版本号、操作类型、审核人、记录人，以及所属的主干（如事务）。
 */
public class Information4Trace {
	/**
	 * When null, BeanTraceFacade.recordTracedResult generates the next number; any other value,
	 * even an empty string, is stored as given.
	 */
	private String version;
	private String operType;
	private String auditorId;
	private String auditorName;
	private String recorderId;
	private String recorderName;
	/**
	 * trunkType and trunkId together name the owning unit, such as a transaction; trunkId alone is
	 * enough for BeanTraceFacade.deleteTracedResult to accept a condition.
	 */
	private String trunkType;
	private String trunkId;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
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

	public String getAuditorName() {
		return auditorName;
	}

	public void setAuditorName(String auditorName) {
		this.auditorName = auditorName;
	}

	public String getRecorderId() {
		return recorderId;
	}

	public void setRecorderId(String recorderId) {
		this.recorderId = recorderId;
	}

	public String getRecorderName() {
		return recorderName;
	}

	public void setRecorderName(String recorderName) {
		this.recorderName = recorderName;
	}

	public String getTrunkType() {
		return trunkType;
	}

	public void setTrunkType(String trunkType) {
		this.trunkType = trunkType;
	}

	public String getTrunkId() {
		return trunkId;
	}

	public void setTrunkId(String trunkId) {
		this.trunkId = trunkId;
	}
}
