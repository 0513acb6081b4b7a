/*
 * Lists the three kinds of change (create, update, delete). Each has a numeric value, a code used
 * in serialized event maps, and a display name. Both lookups scan every constant and throw
 * IllegalArgumentException when nothing matches.
 */
package com.callaria.cmdb.api.event;

/**
 * 事件变更类型枚举。
 */
public enum ObjectChangedType {

	/**
	 * 新建。
	 */
	CREATED(0, "created", "建立"),

	/**
	 * 更新。
	 */
	UPDATED(1, "updated", "更新"),

	/**
	 * 删除。
	 */
	DELETED(2, "deleted", "变化");

	private int value;

	private String code;
	
	private String name;

	ObjectChangedType(int value, String code, String name) {
		this.code = code;
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public static ObjectChangedType checkByValue(int value) {
		for (ObjectChangedType type : ObjectChangedType.values())
			if (type.value == value)
				return type;
		throw new IllegalArgumentException(String.format("未知的ObjectChangedType枚举类型[%d]", value));
	}

	/**
	 * The code match is case-sensitive, so "Created" is rejected while "created" resolves.
	 */
	public static ObjectChangedType checkByCode(String code) {
		for (ObjectChangedType type : ObjectChangedType.values())
			if (type.code.equals(code))
				return type;
		throw new IllegalArgumentException(String.format("未知的ObjectChangedType枚举类型[%s]", code));
	}

}
