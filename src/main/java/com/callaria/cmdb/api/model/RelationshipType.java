/*
 * Models a relationship type as a Template plus the codes of the source and destination templates
 * it may connect, a display level and a cascade-delete setting. The copy constructor lets Template
 * copy the shared fields, then copies the four fields declared here. checkTemplateMatch tests
 * concrete source and destination template paths against the configured codes with
 * ModelUtil.isTypeOf and throws IllegalParameterException when either fails. The static isTypeOf
 * tests a path against the root relationship code.
 */
package com.callaria.cmdb.api.model;

import com.callaria.cmdb.api.error.IllegalParameterException;
import com.callaria.cmdb.api.util.ModelUtil;

/**
 * 配置项关系类。
 *
 */
public class RelationshipType extends Template {
	/**
	 * 根关系类名称
	 */
	public static final String ROOT_CODE = "Relationship";

	/**
	 * 根关系模板ID
	 */
	public static final String ROOT_ID = "Relationship";

	/**
	 * Display levels are kept as the strings "1" to "4"; DISPLAY_TYPE_DEFAULT aliases L1, and that
	 * is what a new instance starts with.
	 */
	public static final String DISPLAY_TYPE_L1 = "1";
	public static final String DISPLAY_TYPE_L2 = "2";
	public static final String DISPLAY_TYPE_L3 = "3";
	public static final String DISPLAY_TYPE_L4 = "4";

	/**
	 * 构造函数。
	 */
	public RelationshipType() {
	}
	
	/**
	 * 构造函数，用于数据复制。
	 * @param other
	 * 		已存在的配置项关系
	 */
	public RelationshipType(RelationshipType other) {
		// Template copies id, code, path and the other shared fields; any field added to this
		// class must also be copied below, or copies will lose it.
		super(other);
		srcTemplateCode = other.srcTemplateCode;
		destTemplateCode = other.destTemplateCode;
		displayType = other.displayType;
		cascadeDeleteType = other.cascadeDeleteType;
	}

	/**
	 * 起始端配置项模类代码。
	 */
	private String srcTemplateCode;

	/**
	 * 终止端配置项模类代码。
	 */
	private String destTemplateCode;

	/**
	 * 关系页面显示类型。
	 */
	public static final String DISPLAY_TYPE_DEFAULT = DISPLAY_TYPE_L1;
	/**
	 * A new relationship type starts at display level "1" with cascade-delete NONE; setDisplayType
	 * stores any string without checking it against the constants.
	 */
	private String displayType = DISPLAY_TYPE_DEFAULT;

	/**
	 * 级联删除类型。
	 */
	private CascadeDeleteType cascadeDeleteType = CascadeDeleteType.NONE;

	public String getSrcTemplateCode() {
		return srcTemplateCode;
	}

	public void setSrcTemplateCode(String srcTemplateCode) {
		this.srcTemplateCode = srcTemplateCode;
	}

	public String getDestTemplateCode() {
		return destTemplateCode;
	}

	public void setDestTemplateCode(String destTemplateCode) {
		this.destTemplateCode = destTemplateCode;
	}

	public CascadeDeleteType getCascadeDeleteType() {
		return cascadeDeleteType;
	}

	public void setCascadeDeleteType(CascadeDeleteType cascadeDeleteType) {
		this.cascadeDeleteType = cascadeDeleteType;
	}
	
	public String getDisplayType() {
		return displayType;
	}
	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	/**
	 * Static check of a template path against ROOT_CODE "Relationship", with no instance needed.
	 */
	public static boolean isTypeOf(String templatePath) {
		return ModelUtil.isTypeOf(templatePath, ROOT_CODE);
	}
	
	/**
	 * The source is checked before the destination, so when both paths fail only the source error
	 * is thrown.
	 */
	public void checkTemplateMatch(String srcTemplatePath, String destTemplatePath) {
		if(!ModelUtil.isTypeOf(srcTemplatePath, getSrcTemplateCode()))
			throw new IllegalParameterException(String.format("关系[%s]的源配置项类型不能是[%s]", getCode(), srcTemplatePath));
		if(!ModelUtil.isTypeOf(destTemplatePath, getDestTemplateCode()))
			throw new IllegalParameterException(String.format("关系[%s]的目标配置项类型不能是[%s]", getCode(), destTemplatePath));
	}
	
	@Override
	public String toString() {
		// Display type and cascade-delete setting are left out of this text.
		return String.format("关系类型[id: %s code: %s name: %s src: %s dest: %s]", getId(), getCode(), getName(), getSrcTemplateCode(), getDestTemplateCode());
	}
	
	private static final long serialVersionUID = 1L;	
}
