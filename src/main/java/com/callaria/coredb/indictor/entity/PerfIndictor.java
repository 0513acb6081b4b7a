/*
 * Holds one sampled numeric value of a performance indicator: the indicator type, the instance it
 * was measured on and the sample time. It shares the Indictor interface with StateIndictor, which
 * has the same fields but a text value.
 */
package com.callaria.coredb.indictor.entity;

import java.util.Date;

/**
 * 性能指标值
 */
public class PerfIndictor implements Indictor {
	private static final long serialVersionUID = 1L;
	private String typeId;
	private String instanceId;
	private Date sampleTime;
	/**
	 * Primitive double, so an unset value reads as 0.0 rather than null.
	 */
	private double value;

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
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
}
