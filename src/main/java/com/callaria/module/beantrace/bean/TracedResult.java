/*
 * Represents one recorded version of an object, with the version information inherited from
 * Information4Trace, its own id, the object's type and id, record time, status and captured
 * properties. BeanTraceFacade fills it when recording and reading history, and BeanTraceDao also
 * takes it as a query, update and delete condition.
 */
package com.callaria.module.beantrace.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 对象的一个已记录版本（也用作查询和删除的条件）。
 */
public class TracedResult extends Information4Trace {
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
	private Date recordTime;
	/**
	 * STATUS_ACTIVE for a newly recorded version; set to STATUS_RESTRACTED when a version is
	 * withdrawn without being physically deleted.
	 */
	private String status;
	/**
	 * Starts empty; getTracedHistory adds only top-level properties here, with sub-properties
	 * nested inside their composite parent.
	 */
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

	/**
	 * Replaces the whole list reference rather than copying entries.
	 */
	public void setProperties(List<PropertyTraced> properties) {
		this.properties = properties;
	}
}
