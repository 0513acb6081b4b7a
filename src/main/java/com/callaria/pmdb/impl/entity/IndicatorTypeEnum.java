/*
 * Maps the two indicator kinds to integer codes: STATE is 0 and PERF is 1.
 */
package com.callaria.pmdb.impl.entity;

public enum IndicatorTypeEnum {
	
	
	STATE(0), PERF(1);

	private int type;

	public int getType() {
		return type;
	}

	private IndicatorTypeEnum(int type) {
		this.type = type;
	}
}
