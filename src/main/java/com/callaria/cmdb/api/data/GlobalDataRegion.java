/*
 * Provides the single global data region through INSTANCE, with a private constructor so no other
 * instance is built here.
 */
package com.callaria.cmdb.api.data;

/**
 * 全局数据空间，包括实时数据及主干数据。
 */
public class GlobalDataRegion implements DataRegion {
	private static final long serialVersionUID = 1L;

	public static final GlobalDataRegion INSTANCE = new GlobalDataRegion();

	private GlobalDataRegion() {
	}

	/**
	 * 反序列化（如经RMI传递）后仍返回唯一实例，保证==与equals比较成立。
	 */
	private Object readResolve() {
		return INSTANCE;
	}
}
