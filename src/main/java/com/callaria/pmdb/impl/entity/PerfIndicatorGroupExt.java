/*
 * Copies a PerfIndicatorGroup through its copy constructor and adds the int object id it belongs
 * to, fixed at construction since there is no setter.
 */
package com.callaria.pmdb.impl.entity;

import com.callaria.pmdb.api.data.PerfIndicatorGroup;

/**
 * 性能指标组扩展，增加对象ID属性
 *
 */
public class PerfIndicatorGroupExt extends PerfIndicatorGroup {
	private static final long serialVersionUID = 1L;
	private int objectId;

	public PerfIndicatorGroupExt(int objectId, PerfIndicatorGroup group) {
		super(group);
		this.objectId = objectId;
	}

	public int getObjectId() {
		return objectId;
	}
}
