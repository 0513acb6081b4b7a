/*
 * Lists the change states of a configuration item, each pairing a lower-case code with a display
 * name.
 */
package com.callaria.cmdb.api.data;

public enum InstanceChangeStatus {

	/** 已应用 */
	APPLY("apply", "已应用"),
	/** 新增 */
	INSERT("insert", "新增"),
	/** 更新 */
	MODIFY("modify", "更新"),
	/** 删除 */
	DELETE("delete", "删除"),
	/** 类型变更 */
	TRANSFER("transfer", "类型变更"),
	/** 已忽略 */
	DISCARD("discard", "已忽略"),
	/** 合并删除 */
	MERGE_DELETE("merge_delete", "合并"),
	/** 合并更新 */
	MERGE_UPDATE("merge_update", "合并"),
	/** 关系变更 */
	RELATIONSHIP_CHANGE("relationship", "关系变更");

	private InstanceChangeStatus(String code, String name) {
		this.code = code;
		this.name = name;
	}

	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	/**
	 * The two merge statuses share one display name, so only getCode tells them apart.
	 */
	public String getName() {
		return name;
	}

}
