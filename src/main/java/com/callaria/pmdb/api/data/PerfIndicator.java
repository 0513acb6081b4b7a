/*
 * Serializable value object for one numeric sample, holding an instance id, an indicator type
 * code, a sample time and a double value, with a copy constructor and a readable toString.
 */
package com.callaria.pmdb.api.data;

import com.callaria.common.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * 配置项的一个性能指标值。
 */
public class PerfIndicator implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 配置项实例ID */
	private String instanceId;
	/** 指标类型代码 */
	private String typeCode;
	/** 采样时间 */
	private Date sampleTime;
	/** 指标值 */
	private double value;

	/**
	 * Leaves every field unset, with value 0.0, for filling through the setters.
	 */
	public PerfIndicator() {
	}

	/**
	 * 复制构造，与原对象共用Date。
	 */
	public PerfIndicator(PerfIndicator orig) {
		this.instanceId = orig.instanceId;
		this.typeCode = orig.typeCode;
		this.sampleTime = orig.sampleTime;
		this.value = orig.value;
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

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// The value goes through %s, so 1.5 prints as "1.5" and an unset one as "0.0"; the time is
		// formatted by DateUtil.
		return String.format("性能指标[instanceId: %s typeCode: %s time: %s value: %s]",
				instanceId, typeCode, DateUtil.format(sampleTime), value);
	}
}
