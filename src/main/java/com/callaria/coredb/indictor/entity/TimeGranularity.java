/*
 * Time granularities with numeric codes 0 to 6 and display names; toString returns the display
 * name.
 */
package com.callaria.coredb.indictor.entity;

public enum TimeGranularity {
	SNAPSHOT(0, "快照"), 
	REAL(1, "原始"), 
	HOUR(2, "小时"), 
	DAY(3, "天"), 
	WEEK(4, "周"), 
	MONTH(5, "月"), 
	YEAR(6, "年");

	private int code;
	private String name;
	
	private TimeGranularity(int code, String name) {
		this.code = code;
		this.name = name;
	}
	
	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Linear scan over values; an unknown code such as 7 returns null rather than throwing.
	 */
	public static TimeGranularity decode(int code) {
		for (TimeGranularity value : TimeGranularity.values()) {
			if (value.getCode() == code)
				return value;
		}
		return null;
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
