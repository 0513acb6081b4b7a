/*
 * Mutable record used for both dictionary types and dictionary items, which are told apart by the
 * type field. It also serves as a query condition, where its non-null fields filter DAO lookups.
 */
package com.callaria.component.bizcode.bean.impl;

import com.callaria.component.bizcode.bean.BizCode;

/**
 * 字典类型或字典项。<br>
 * 字典类型（type为{@link #TYPE_TYPE}）是一棵字典树的根，以业务名dsBusinessName标识，属于某个模块module；
 * 字典项（type为{@link #TYPE_ITEM}）的dsBusinessName为其字典类型的业务名，parentId为上级字典项或字典类型的id。
 */
public class BizCodeBean implements BizCode {
	/**
	 * These two strings are the only type values the facades write, and the facades compare types
	 * against them with equals.
	 */
	public static final String TYPE_TYPE = "type";
	public static final String TYPE_ITEM = "item";

	private String id;
	private String parentId;
	private String dsBusinessName;
	private String dsCode;
	private String label;
	/**
	 * 作为查询条件时，"true"表示要求填充结果的全路径显示名
	 */
	private String fullLabel;
	private String type;
	/**
	 * Grouping key for the module cache; types whose module is null are left out of that cache.
	 */
	private String module;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getDsBusinessName() {
		return dsBusinessName;
	}

	public void setDsBusinessName(String dsBusinessName) {
		this.dsBusinessName = dsBusinessName;
	}

	public String getDsCode() {
		return dsCode;
	}

	public void setDsCode(String dsCode) {
		this.dsCode = dsCode;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getFullLabel() {
		return fullLabel;
	}

	public void setFullLabel(String fullLabel) {
		this.fullLabel = fullLabel;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}
}
