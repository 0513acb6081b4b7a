/*
 * Holds the fields that CI classes and relationship classes share: identity (id, code, short
 * code), place in the hierarchy (path, parent code), display data, expressions and flags. The copy
 * constructor copies all twelve instance fields, and RelationshipType builds its own copy on top
 * of it. Equality and hashing depend only on id, so objects that differ in every other field but
 * carry the same non-null id are treated as the same template.
 */
package com.callaria.cmdb.api.model;

import java.io.Serializable;

/**
 * 配置项类，或关系类抽象。
 *
 * <p>关于配置项类与关系类抽象：
 * <p>在模型层配置项类与关系类的属性、图标、显示名称等都是一样的，故抽象为一份结构，供公共管理使用。
 * <p>两者的区别在于，配置项类是一般实体对象的抽象，而关系类是配置项间的关联关系抽象。
 */
public class Template implements Serializable {
	/**
	 * 根节点名称
	 */
	public static final String ROOT_CODE = "Object";

	public Template() {
		
	}
	
	public Template(Template other) {
		this.id = other.id;
		this.code = other.code;
		this.shortCode = other.shortCode;
		this.path = other.path;
		this.parentCode = other.parentCode;
		this.name = other.name;
		this.descr = other.descr;
		this.sortIndex = other.sortIndex;
		this.identifierExpr = other.identifierExpr;
		this.displayExpr = other.displayExpr;
		// The field takes a leading underscore because abstract is a reserved word in Java;
		// isAbstract and setAbstract expose it.
		this._abstract = other._abstract;
		this.builtin = other.builtin;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		// Uses instanceof rather than a class comparison, so a RelationshipType and a plain
		// Template with the same id compare equal.
		if(obj == null || !(obj instanceof Template))
			return false;
		Template o = (Template) obj;
		// Only a non-null id can make two distinct objects equal; two templates whose ids are both
		// null are unequal unless they are the same reference.
		if(id != null && id.equals(o.id))
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		// With no id it falls back to the identity hash, matching equals; because the hash changes
		// when the id is set, set the id before putting the object in a hash-based collection.
		return id != null ? id.hashCode() : super.hashCode();
	}

	@Override
	public String toString() {
		return String.format("CI类[id: %s code: %s name: %s]", id, code, name);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}

	public String getShortCode() {
		return shortCode;
	}
	
	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	/**
	 * Starts at 0 unless it is set or copied.
	 */
	public int getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	public String getIdentifierExpr() {
		return identifierExpr;
	}

	public void setIdentifierExpr(String identifierExpr) {
		this.identifierExpr = identifierExpr;
	}
	
	public String getDisplayExpr() {
		return displayExpr;
	}
	
	public void setDisplayExpr(String displayExpr) {
		this.displayExpr = displayExpr;
	}
	
	public boolean isAbstract() {
		return _abstract;
	}
	
	public void setAbstract(boolean _abstract) {
		this._abstract = _abstract;
	}
	
	public boolean isBuiltin() {
		return builtin;
	}
	
	public void setBuiltin(boolean builtin) {
		this.builtin = builtin;
	}

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	/**
	 * 主键id。
	 */
	private String id;

	/**
	 * 类代码。
	 */
	private String code;

	/**
	 * 短代码。
	 */
	private String shortCode;
	
	/**
	 * 路径，由类代码组成。
	 */
	private String path;

	/**
	 * 父类代码
	 */
	private String parentCode;

	/**
	 * 配置项类名称。
	 */
	private String name;

	/**
	 * 配置项类描述。
	 */
	private String descr;

	/**
	 * 显示排序
	 */
	private int sortIndex = 0;

	/**
	 * 唯一标识表达式。
	 */
	private String identifierExpr;
	
	/**
	 * 显示名称表达式。
	 */
	private String displayExpr;
	
	/**
	 * 是否抽象类。
	 */
	private boolean _abstract = false;
	
	/**
	 * 是否内置类型。
	 */
	private boolean builtin = false;
	
	private static final long serialVersionUID = 1L;
}
