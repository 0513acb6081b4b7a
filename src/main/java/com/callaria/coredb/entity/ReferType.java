/*
 * Adds a typed ImpactType view over the impact code and name held by SimpleReferType, keeping the
 * three in step.
 */
package com.callaria.coredb.entity;

/**
 * 关联类型定义
 * 
 * 
 */
public class ReferType extends SimpleReferType {
	private static final long serialVersionUID = 1L;

	private ImpactType impactType;

	public ImpactType getImpactType() {
		if (impactType == null)
			return ImpactType.decode(getImpactTypeCode());
		return impactType;
	}

	public void setImpactType(ImpactType impactType) {
		this.impactType = impactType;
		this.impactTypeCode = impactType.getCode();
		this.impactTypeName = impactType.name();
	}

	@Override
	public void setImpactTypeCode(int impactTypeCode) {
		// The superclass stores the code first; setImpactType then decodes it and refreshes the
		// enum and the name.
		super.setImpactTypeCode(impactTypeCode);
		setImpactType(ImpactType.decode(getImpactTypeCode()));
	}
}
