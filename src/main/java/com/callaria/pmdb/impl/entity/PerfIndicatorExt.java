package com.callaria.pmdb.impl.entity;

import com.callaria.pmdb.api.data.PerfIndicator;

/**
 * 性能指标信息扩展，作为按时间查询性能指标的结果对象
 *
 */
public class PerfIndicatorExt extends PerfIndicator {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns a plain PerfIndicator copy, for passing out of the service.
	 */
	public PerfIndicator getSuper() {
		// The copy's class is plain PerfIndicator, and it shares this object's sampleTime Date.
		return new PerfIndicator(this);
	}
}
