package com.callaria.cmdb.api.model;

/**
 * Enumerates the impact kinds NONE and DIRECT with values 0 and 1. checkByValue scans the
 * constants and throws IllegalArgumentException for any other number.
 */
public enum ImpactType {
	/**
	 * 无任何影响。
	 */
	NONE(0, "无任何影响"),

	/**
	 * 产生直接相同的影响。
	 */
	DIRECT(1, "产生直接相同的影响");

	private int value;

	private String name;

	private ImpactType(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public static ImpactType checkByValue(int impactTypeValue) {
		for (ImpactType type : ImpactType.values())
			if (type.value == impactTypeValue)
				return type;
		throw new IllegalArgumentException(String.format("未知的ImpactType枚举类型[%d]", impactTypeValue));
	}

}
