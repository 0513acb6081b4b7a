/*
 * Carries one attribute's definition: its identity (id, code, name), data type and reference
 * target, flags such as builtin, readonly, required and inherit, a default value, an error-message
 * expression and the allowed value counts. SimpleTemplet keys its attributes by this code, and
 * SimpleInstance keys its values by the attribute's code, so the code is what links a definition
 * to a stored value.
 */
package com.callaria.coredb.entity;

/**
 * 简单模型属性服务接口中的通用属性类，用于提供最基本的属性信息。
 */
public class SimpleAttribute {
	private String id;
	/**
	 * Used as the map key when this attribute is added to a SimpleTemplet or wrapped into a
	 * SimpleInstance value. A null code becomes a null key there.
	 */
	private String code;
	private String name;
	private String descr;
	private boolean builtin;
	private String defaultValue;
	// 用户是否可以扩展
	private boolean extendable;
	// 用户自定义扩展属性是否可以编辑
	private boolean readonly;
	// 属性是否必须填写
	private boolean required;
	private String errMsgExpr;
	/**
	 * Both counts start at 1 and keep that value until their setters are called.
	 */
	private int minValCount = 1;
	private int maxValCount = 1;
	private boolean inherit;
	/**
	 * Protected, unlike the other fields, so subclasses can read it directly.
	 */
	protected String templetId;
	
	private String dataTypeName;
	private String referTargetType;
	private boolean publicAttr;
	public SimpleAttribute() {
	}
	
	/**
	 * Leaves all other fields at their defaults: null strings, false flags and counts of 1.
	 */
	public SimpleAttribute(String id, String code) {
		this.id = id;
		this.code = code;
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
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public String getDataTypeName() {
		return dataTypeName;
	}

	/**
	 * Stores the parameter named dataType into dataTypeName.
	 */
	public void setDataTypeName(String dataType) {
		this.dataTypeName = dataType;
	}

	public String getReferTargetType() {
		return referTargetType;
	}

	public void setReferTargetType(String referTargetType) {
		this.referTargetType = referTargetType;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public boolean isBuiltin() {
		return builtin;
	}

	public void setBuiltin(boolean builtin) {
		this.builtin = builtin;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isExtendable() {
		return extendable;
	}

	public void setExtendable(boolean extendable) {
		this.extendable = extendable;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getErrMsgExpr() {
		return errMsgExpr;
	}

	public void setErrMsgExpr(String errMsgExpr) {
		this.errMsgExpr = errMsgExpr;
	}

	public int getMinValCount() {
		return minValCount;
	}

	public void setMinValCount(int minValCount) {
		this.minValCount = minValCount;
	}

	public int getMaxValCount() {
		return maxValCount;
	}

	public void setMaxValCount(int maxValCount) {
		this.maxValCount = maxValCount;
	}

	public boolean isInherit() {
		return inherit;
	}

	public void setInherit(boolean inherit) {
		this.inherit = inherit;
	}

	public String getTempletId() {
		return templetId;
	}

	public void setTempletId(String templetId) {
		this.templetId = templetId;
	}

	public boolean isPublicAttr() {
		return publicAttr;
	}

	public void setPublicAttr(boolean publicAttr) {
		this.publicAttr = publicAttr;
	}
}
