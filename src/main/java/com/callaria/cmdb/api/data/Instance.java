/*
 * A configuration item with no state or behavior beyond BaseObject.
 */
package com.callaria.cmdb.api.data;

/**
 * 配置项
 */
public class Instance extends BaseObject {
	private static final long serialVersionUID = 1L;
}
