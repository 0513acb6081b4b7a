/*
 * Describes a reference attribute: its attribute id, reference type, target type, direction and
 * multi-value setting, with an id derived from three of them.
 */
package com.callaria.coredb.entity;

public class ReferenceConf{
	private static final long serialVersionUID = 1L;

	private String attrId;
	
	private String referTypeId;
	
	private String targetTypeId;
	
	private String direction;

	private String multiValue;
	
	public String getMultiValue() {
		return multiValue;
	}

	public void setMultiValue(String multiValue) {
		this.multiValue = multiValue;
	}

	public String getAttrId() {
		return attrId;
	}

	public void setAttrId(String attrId) {
		this.attrId = attrId;
	}

	public String getReferTypeId() {
		return referTypeId;
	}

	public void setReferTypeId(String referTypeId) {
		this.referTypeId = referTypeId;
	}

	public String getTargetTypeId() {
		return targetTypeId;
	}

	public void setTargetTypeId(String targetTypeId) {
		this.targetTypeId = targetTypeId;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getId() {
		// Composed, not stored: attrId "a", referTypeId "r" and targetTypeId "t" give "a,r,t", and
		// a null field shows as "null".
		return attrId + "," + referTypeId + "," + targetTypeId;
	}

	/**
	 * Has no effect, since getId always recomposes the value.
	 */
	public void setId(String id) {
	}

	public String getSrcAttrId() {
		return attrId;
	}

	public String getTgtClzId() {
		return targetTypeId;
	}
}
