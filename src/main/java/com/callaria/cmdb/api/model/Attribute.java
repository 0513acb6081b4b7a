/*
 * Describes one attribute of a template or relationship type as a serializable bean: identity,
 * data type, default value, flags, value-count limits and a parameter set. The parameter set is
 * created with the object and only refilled through setParamsCode, never swapped, so getParams
 * always has that same object to return.
 */
package com.callaria.cmdb.api.model;

import java.io.Serializable;

/**
 * 配置项类（或关系类）的属性定义。
 */
public class Attribute implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves every string null, every flag false and both value counts at 1.
	 */
	public Attribute() {
	}

	/**
	 * @param code 属性编码
	 * @param name 属性名称
	 * @param dataType 数据类型编码
	 */
	public Attribute(String code, String name, String dataType) {
		// Only code, name and data type are set; the other fields keep the same defaults as the
		// no-argument constructor.
		this.code = code;
		this.name = name;
		this.dataType = dataType;
	}

	@Override
	public String toString() {
		// Leaves out the description, default value, flags, value counts and parameters.
		return String.format("属性[id: %s code: %s name: %s dataType: %s]", id, code, name, dataType);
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

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getErrMsgExpr() {
		return errMsgExpr;
	}

	public void setErrMsgExpr(String errMsgExpr) {
		this.errMsgExpr = errMsgExpr;
	}

	public String getTemplateCode() {
		return templateCode;
	}

	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}

	public boolean isBuiltin() {
		return builtin;
	}

	public void setBuiltin(boolean builtin) {
		this.builtin = builtin;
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

	public int getMinValCount() {
		return minValCount;
	}

	/**
	 * Nothing here checks that the minimum stays at or below the maximum; both start at 1.
	 */
	public void setMinValCount(int minValCount) {
		this.minValCount = minValCount;
	}

	public int getMaxValCount() {
		return maxValCount;
	}

	public void setMaxValCount(int maxValCount) {
		this.maxValCount = maxValCount;
	}

	/**
	 * 扩展参数，不会返回null。
	 */
	public AttributeParamSet getParams() {
		// Returns the held parameter object itself, not a copy.
		return params;
	}

	/**
	 * 以编码后的字符串设置扩展参数，原有参数被替换。
	 */
	public void setParamsCode(String paramsCode) {
		// Delegates to the parameter set's decode, which works on the existing object rather than
		// replacing the field.
		params.decode(paramsCode);
	}

	/**
	 * 主键id。
	 */
	private String id;

	/**
	 * 属性编码。
	 */
	private String code;

	/**
	 * 属性名称。
	 */
	private String name;

	/**
	 * 属性描述。
	 */
	private String descr;

	/**
	 * 数据类型编码。
	 */
	private String dataType;

	/**
	 * 缺省值。
	 */
	private String defaultValue;

	/**
	 * 校验错误提示表达式。
	 */
	private String errMsgExpr;

	/**
	 * 所属配置项类代码。
	 */
	private String templateCode;

	/**
	 * 是否内置属性。
	 */
	private boolean builtin = false;

	/**
	 * 是否可扩展。
	 */
	private boolean extendable = false;

	/**
	 * 是否只读。
	 */
	private boolean readonly = false;

	/**
	 * 是否必填。
	 */
	private boolean required = false;

	/**
	 * 最少值个数，与coredb属性一样缺省为1。
	 */
	private int minValCount = 1;

	/**
	 * 最多值个数，缺省为1，即单值属性。
	 */
	private int maxValCount = 1;

	/**
	 * 扩展参数。
	 */
	private AttributeParamSet params = new AttributeParamSet();
}
