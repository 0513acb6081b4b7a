package com.callaria.module.beantrace.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 对象的一个已记录版本（也用作查询和删除的条件）。
 */
public class TracedResult {
	/**
	 * 有效的版本
	 */
	public static final String STATUS_ACTIVE = "A";
	/**
	 * 已撤销的版本
	 */
	public static final String STATUS_RESTRACTED = "R";

	private String id;
	private String beanType;
	private String beanId;
	private String version;
	private String operType;
	private String auditorId;
	private String auditorName;
	private String recorderId;
	private String recorderName;
	private String trunkType;
	private String trunkId;
	private Date recordTime;
	private String status;
	private List<PropertyTraced> properties = new ArrayList<PropertyTraced>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBeanType() {
		return beanType;
	}

	public void setBeanType(String beanType) {
		this.beanType = beanType;
	}

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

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

	public Date getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * 该版本记录的属性
	 */
	public List<PropertyTraced> getProperties() {
		return properties;
	}

	public void setProperties(List<PropertyTraced> properties) {
		this.properties = properties;
	}
}
