/*
 * Provides the single trunk data region through INSTANCE; the private constructor keeps it the
 * only instance built here.
 */
package com.callaria.cmdb.api.data;

/**
 * 主干数据空间，即已应用的数据。
 */
public class TrunkDataRegion implements DataRegion {
	private static final long serialVersionUID = 1L;

	public static final TrunkDataRegion INSTANCE = new TrunkDataRegion();

	private TrunkDataRegion() {
	}

	/**
	 * 反序列化（如经RMI传递）后仍返回唯一实例，保证==与equals比较成立。
	 */
	private Object readResolve() {
		return INSTANCE;
	}
}
