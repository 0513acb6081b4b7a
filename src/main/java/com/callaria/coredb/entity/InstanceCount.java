/*
 * Holds one row of an instance count grouped by type: the type value and how many instances have
 * it.
 */
package com.callaria.coredb.entity;

/**
 * 按类型分组的实例数量
 * 
 */
public class InstanceCount {
	/**
	 * Null for instances without a type value.
	 */
	private String deviceType;
	/**
	 * Boxed Integer, so it reads as null until set.
	 */
	private Integer count;

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}
}
