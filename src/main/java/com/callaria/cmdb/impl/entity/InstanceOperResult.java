/*
 * Holds an operation type code and the affected instance id; RealInstanceChangedEvent turns the
 * insert, update and delete codes into change types and rejects TYPE_NONE.
 */
package com.callaria.cmdb.impl.entity;

public class InstanceOperResult {
	/**
	 * 无操作
	 */
	public static final int TYPE_NONE = 0;

	/**
	 * 插入
	 */
	public static final int TYPE_INSERTED = 1;

	/**
	 * 更新
	 */
	public static final int TYPE_UPDATED = 2;

	/**
	 * 删除
	 */
	public static final int TYPE_DELETED = 3;

	private int type;
	private String instanceId;

	public InstanceOperResult(int type, String instanceId) {
		this.type = type;
		this.instanceId = instanceId;
	}

	public int getType() {
		return type;
	}

	public String getInstanceId() {
		return instanceId;
	}
}
