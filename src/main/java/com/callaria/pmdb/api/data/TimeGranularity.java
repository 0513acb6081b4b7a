/*
 * Lists the time granularities data is stored at, each with an integer code used for lookup and a
 * display name that toString returns.
 */
package com.callaria.pmdb.api.data;

/**
 * 数据存储时间粒度
 */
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
	 * Linear search over the values; an unknown code such as 7 returns null instead of throwing.
	 */
	public static TimeGranularity decode(int code) {
		for (TimeGranularity g : values())
			if (g.getCode() == code)
				return g;
		return null;
	}
	
	public String toString() {
		return this.getName();
	}
}
