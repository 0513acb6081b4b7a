package com.callaria.cmdb.api.model;

/**
 * Enumerates how deleting one end of a relationship cascades to the other end, each constant with
 * a numeric value and display text. checkByValue maps a stored number back to its constant and
 * throws IllegalArgumentException for an unknown number such as 4.
 */
public enum CascadeDeleteType {
	/**
	 * 不删除任何一端。
	 */
	NONE(0, "不删除任何一端"),

	/**
	 * 当删除目标端时也删除源端。
	 */
	DELETE_SRC(1, "当删除目标端时也删除源端"),

	/**
	 * 当删除源端时也删除目标端。
	 */
	DELETE_DEST(2, "当删除源端时也删除目标端"),

	/**
	 * 当任意一端删除，则删除对端。
	 */
	DELETE_BOTH(3, "当任意一端删除时也删除对端");

	private int value;

	private String name;

	private CascadeDeleteType(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public static CascadeDeleteType checkByValue(int value) {
		for (CascadeDeleteType type : CascadeDeleteType.values())
			if (type.value == value)
				return type;
		throw new IllegalArgumentException(String.format("未知的CascadeDeleteType枚举类型[%d]", value));
	}

}
