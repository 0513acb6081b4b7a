/*
 * Carries one match result: a source template code, a destination template code and the
 * relationship type code that joins them. It can be filled through the no-argument constructor and
 * setters, or all at once through the three-argument constructor. It does no validation and does
 * not override equals or hashCode, so two items holding the same codes remain distinct objects in
 * sets and maps.
 */
package com.callaria.cmdb.api.model;

import java.io.Serializable;

public class RelationshipTypeMatchItem implements Serializable {
	private String srcTemplateCode;
	private String destTemplateCode;
	private String relationshipTypeCode;

	public RelationshipTypeMatchItem() {
		
	}
	
	public RelationshipTypeMatchItem(String srcTemplateCode, String destTemplateCode, String relationshipTypeCode) {
		this.srcTemplateCode = srcTemplateCode;
		this.destTemplateCode = destTemplateCode;
		this.relationshipTypeCode = relationshipTypeCode;
	}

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

	public String getRelationshipTypeCode() {
		return relationshipTypeCode;
	}

	public void setRelationshipTypeCode(String relationshipTypeCode) {
		this.relationshipTypeCode = relationshipTypeCode;
	}
	
	@Override
	public String toString() {
		return String.format("RelationshipTypeMatchItem[type: %s src: %s dest: %s]", relationshipTypeCode, srcTemplateCode, destTemplateCode);
	}
	
	private static final long serialVersionUID = 1L;
}
