/*
 * Records one pair of reference ids, a real one and an audited one, together with the instance id
 * and attribute id that the pair belongs to.
 */
package com.callaria.coredb.entity.impl;

/**
 * ID对应表
 */
public class ReferenceMapping {
	private String realReferenceId;
	private String auditedReferenceId;
	private String ciId;
	private String attrId;

	public String getAttrId() {
		return attrId;
	}

	public void setAttrId(String attrId) {
		this.attrId = attrId;
	}

	public String getCiId() {
		return ciId;
	}

	public void setCiId(String ciId) {
		this.ciId = ciId;
	}

	public ReferenceMapping() {
		super();
	}

	/**
	 * Sets only the id pair. The instance id and attribute id stay null until their setters are
	 * called.
	 */
	public ReferenceMapping(String realReferenceId, String auditedReferenceId) {
		super();
		this.realReferenceId = realReferenceId;
		this.auditedReferenceId = auditedReferenceId;
	}

	public String getAuditedReferenceId() {
		return auditedReferenceId;
	}

	public void setAuditedReferenceId(String auditedReferenceId) {
		this.auditedReferenceId = auditedReferenceId;
	}

	public String getRealReferenceId() {
		return realReferenceId;
	}

	public void setRealReferenceId(String realReferenceId) {
		this.realReferenceId = realReferenceId;
	}
}
