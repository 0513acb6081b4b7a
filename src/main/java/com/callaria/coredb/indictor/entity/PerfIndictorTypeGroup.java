/*
 * Reuses PerfIndicatorTypeGroup unchanged and only adds the IndictorType interface to it.
 */
package com.callaria.coredb.indictor.entity;

import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;

/**
 * 性能指标类型分组
 */
public class PerfIndictorTypeGroup extends PerfIndicatorTypeGroup implements IndictorType {
	private static final long serialVersionUID = 1L;
}
