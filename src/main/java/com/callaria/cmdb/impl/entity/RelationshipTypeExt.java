/*
 * Relationship type extended with the ids of the source and destination templates, next to the
 * template codes the base type carries. It exposes the cascade-delete type as an integer, and
 * getSuper copies the object back to a plain RelationshipType without the two ids.
 */
package com.callaria.cmdb.impl.entity;

import com.callaria.cmdb.api.model.CascadeDeleteType;
import com.callaria.cmdb.api.model.RelationshipType;

public class RelationshipTypeExt extends RelationshipType {
	private static final long serialVersionUID = 1L;

	/**
	 * 源对象对应的模型ID
	 */
	private String srcTemplateId;

	/**
	 * 目标对象对应的模型ID
	 */
	private String destTemplateId;

	public RelationshipTypeExt() {
	}

	public RelationshipTypeExt(RelationshipType copy, String srcTemplateId,
			String destTemplateId) {
		super(copy);
		this.srcTemplateId = srcTemplateId;
		this.destTemplateId = destTemplateId;
	}

	/**
	 * Returns a new base-class object, so callers get a value without the template ids.
	 */
	public RelationshipType getSuper() {
		return new RelationshipType(this);
	}

	public int getCascadeDeleteTypeInt() {
		return getCascadeDeleteType().getValue();
	}

	/**
	 * Converts the integer through CascadeDeleteType.checkByValue, pairing with
	 * getCascadeDeleteTypeInt so the value round-trips.
	 */
	public void setCascadeDeleteTypeInt(int cascadeDeleteTypeInt) {
		setCascadeDeleteType(CascadeDeleteType.checkByValue(cascadeDeleteTypeInt));
	}

	public String getSrcTemplateId() {
		return srcTemplateId;
	}

	public void setSrcTemplateId(String srcTemplateId) {
		this.srcTemplateId = srcTemplateId;
	}

	public String getDestTemplateId() {
		return destTemplateId;
	}

	public void setDestTemplateId(String destTemplateId) {
		this.destTemplateId = destTemplateId;
	}

	@Override
	public String toString() {
		return String.format("关系类型扩展[id: %s code: %s name: %s src: %s/%s dest: %s/%s]", getId(), getCode(),
				getName(), srcTemplateId, getSrcTemplateCode(), destTemplateId, getDestTemplateCode());
	}
}
