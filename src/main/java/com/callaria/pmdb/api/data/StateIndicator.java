/*
 * Serializable value object for one state sample: like the numeric indicator, but the value is a
 * String and a free-text description comes with it.
 */
package com.callaria.pmdb.api.data;

import com.callaria.common.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * 配置项的一个状态指标值。
 */
public class StateIndicator implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 配置项实例ID */
	private String instanceId;
	/** 指标类型代码 */
	private String typeCode;
	/** 采样时间 */
	private Date sampleTime;
	/** 状态值 */
	private String value;
	/** 描述 */
	private String descr;

	public StateIndicator() {
	}

	/**
	 * Takes the fields in declaration order; all of them are Strings except the time, so swapping
	 * two string arguments still compiles.
	 */
	public StateIndicator(String instanceId, String typeCode, Date sampleTime, String value, String descr) {
		this.instanceId = instanceId;
		this.typeCode = typeCode;
		this.sampleTime = sampleTime;
		this.value = value;
		this.descr = descr;
	}

	/**
	 * 复制构造，与原对象共用Date。
	 */
	public StateIndicator(StateIndicator orig) {
		// Delegates to the full constructor, so a field added there must also be passed here or
		// copies will lose it.
		this(orig.instanceId, orig.typeCode, orig.sampleTime, orig.value, orig.descr);
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public Date getSampleTime() {
		return sampleTime;
	}

	public void setSampleTime(Date sampleTime) {
		this.sampleTime = sampleTime;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	@Override
	public String toString() {
		// Unlike the history class, this output includes descr.
		return String.format("状态指标[instanceId: %s typeCode: %s time: %s value: %s descr: %s]",
				instanceId, typeCode, DateUtil.format(sampleTime), value, descr);
	}
}
