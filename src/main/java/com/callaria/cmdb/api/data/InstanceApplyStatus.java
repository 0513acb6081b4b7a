/*
 * Lists the three apply states, each with a numeric code and a display name read through getters.
 */
package com.callaria.cmdb.api.data;

/**
 * 配置项的应用（审核）流程状态。数据库中没有值时视为0，即已应用。
 */
public enum InstanceApplyStatus {

	/** 已应用 */
	APPLY(0, "已应用"),
	/** 审核中 */
	APPLYING(1, "审核中"),
	/** 未应用 */
	NOTAPPLY(2, "未应用");

	/**
	 * Codes run 0, 1 and 2 in declaration order.
	 */
	private InstanceApplyStatus(int code, String name) {
		this.code = code;
		this.name = name;
	}

	private int code;
	private String name;

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

}
