/*
 * Holds alert-level constants and helpers that judge StateIndicatorHistory values as strings.
 */
package com.callaria.pmdb.impl.entity;

import com.callaria.pmdb.api.data.StateIndicatorHistory;

/**
 * 告警常量定义
 */
public class AlertConst {
	public static final String ALERT_CODE_SELF = "alert_lev_self";
	public static final String ALERT_CODE = "alert_lev";
	public static final String ALERT_DEFAULT = "10";

	// 判断一个值是否正常
	public static boolean isOk(StateIndicatorHistory state) {
		if (state == null) return true;
		// A null value inside a non-null state throws NullPointerException here.
		if (!state.getValue().equals("0") && !state.getValue().equals(ALERT_DEFAULT)) return false;
		return true;
	}
	
	// 判断左值是否小于右值，左值为null时视为更小
	public static boolean isLessThen(StateIndicatorHistory leftState, StateIndicatorHistory rightState) {
		if (rightState == null) throw new NullPointerException("rightState不能为null");
		if (leftState == null) return true;
		// Plain string ordering, not numeric: "10" compared with "9" is less, because '1' sorts
		// before '9'.
		if (leftState.getValue().compareTo(rightState.getValue()) < 0) return true;
		return false;
	}

}
