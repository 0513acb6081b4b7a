/*
 * Holds one dictionary entry whose type, id, code and name are set only in the constructor and
 * read through getters, with no setters to change them afterwards.
 */
package com.callaria.cmdb.api.model;

import java.io.Serializable;

/**
 * 字典条目。
 */
public class DictItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 字典类。
	 */
	private String type;

	/**
	 * 条目ID。
	 */
	private String id;

	/**
	 * 条目代码。
	 */
	private String code;

	/**
	 * 条目名称。
	 */
	private String name;

	/**
	 * There is no no-argument constructor, so each entry is built with all four values, any of
	 * which may be null.
	 */
	public DictItem(String type, String id, String code, String name) {
		this.type = type;
		this.id = id;
		this.code = code;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return String.format("字典条目[type: %s id: %s code: %s name: %s]", type, id, code, name);
	}
}
