/*
 * Mutable holder that pairs a PerfIndictorGroup with an integer object id; the group starts null
 * and the id zero until the setters run.
 */
package com.callaria.coredb.indictor.entity.impl;

import com.callaria.coredb.indictor.entity.PerfIndictorGroup;

/**
 * 用来封装获取采集组以及绑定到的信息
 * 
 *
 */
public class PerfIndictorGroupExt {
	private int objectId;
	private PerfIndictorGroup group = null;
	
	public PerfIndictorGroup getGroup() {
		return group;
	}
	public void setGroup(PerfIndictorGroup group) {
		this.group = group;
	}
	public int getObjectId() {
		return objectId;
	}
	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}
}
