/*
 * Records, for one attribute in an instance merge, the values it had before the merge, tied to the
 * merge by mergeId and to the attribute by attributeId. It can be built empty and filled through
 * setters, or filled in one step by the five-argument constructor.
 */
package com.callaria.coredb.entity;

/**
 * 属性值合并信息，记录实例合并时某属性合并前的各个值
 * 
 */
public class AttributeValueMergeInfo {
	private String mergeId;
	private String attributeId;
	/**
	 * Values joined by "$^$", oldest first.
	 */
	private String attributeValues;
	private String defaultValue;
	/**
	 * "insert" or "update".
	 */
	private String status;

	public AttributeValueMergeInfo() {
	}

	/**
	 * Arguments follow field order; attributeValues must already be joined with the "$^$"
	 * separator, because the constructor stores it as given.
	 */
	public AttributeValueMergeInfo(String mergeId, String attributeId, String attributeValues, String defaultValue,
			String status) {
		this.mergeId = mergeId;
		this.attributeId = attributeId;
		this.attributeValues = attributeValues;
		this.defaultValue = defaultValue;
		this.status = status;
	}

	public String getMergeId() {
		return mergeId;
	}

	public void setMergeId(String mergeId) {
		this.mergeId = mergeId;
	}

	public String getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(String attributeId) {
		this.attributeId = attributeId;
	}

	public String getAttributeValues() {
		return attributeValues;
	}

	public void setAttributeValues(String attributeValues) {
		this.attributeValues = attributeValues;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
