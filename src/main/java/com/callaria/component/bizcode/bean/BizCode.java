/*
 * Read-only view of a dictionary entry, exposing its id and labels.
 */
package com.callaria.component.bizcode.bean;

/**
 * 字典（业务编码）。
 */
public interface BizCode {
	String getId();

	/**
	 * 字典的显示名
	 */
	String getLabel();

	/**
	 * 带上级字典路径的显示名，如“硬件/服务器”
	 */
	String getFullLabel();
}
