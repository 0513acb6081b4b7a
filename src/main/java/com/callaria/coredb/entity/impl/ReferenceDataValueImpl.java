/*
 * Represents a reference value: a data value that links a source object to a target object and
 * carries its own id and a type id. The reference configuration for the owning attribute is looked
 * up on first use and cached, so getReferConfId and getReferTypeId both read from that one cached
 * lookup.
 */
package com.callaria.coredb.entity.impl;

import com.callaria.coredb.entity.ReferenceConf;
import com.callaria.coredb.entity.ReferenceDataValue;
import com.callaria.coredb.logic.CoreDBFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReferenceDataValueImpl extends DataValueImpl implements
		ReferenceDataValue {
	private static final long serialVersionUID = 1L;

	private String typeId;

	private String sourceId;

	private String targetId;

	private String id;

	/**
	 获得关系定义
	 */
	private ReferenceConf refConf;

	public ReferenceDataValueImpl() {
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Equality rests only on id. A value whose id is null equals nothing, not even itself.
		if (obj instanceof ReferenceDataValueImpl) {
			ReferenceDataValueImpl rdvi = (ReferenceDataValueImpl) obj;
			if (id == null || rdvi.getId() == null) {
				return false;
			}
			if (id.equals(rdvi.getId())) {
				return true;
			}
		}
		return false;
	}

	public ReferenceConf getReferConf() {
		if (this.refConf != null) {
			return this.refConf;
		}

		// With no attribute id, null is returned and nothing is cached, so a later call can still
		// succeed once the attribute id is set.
		if (StringUtils.isEmpty(super.getAttrId())) {
			return null;
		}
		this.refConf = new ReferenceConf();
		refConf.setAttrId(super.getAttrId());
		List list = CoreDBFactory.getInstance().getReferenceFacade()
				.selectReferenceConf(this.refConf);
		// On an empty result the probe object, which holds only the attribute id, is cached and
		// returned, so no further query is made.
		if (list == null || list.size() == 0) {
			return this.refConf;
		}
		// Only the first match is used when several configurations share the attribute id.
		this.refConf = (ReferenceConf) list.get(0);
		return this.refConf;
	}

	public String getReferConfId() {
		ReferenceConf rc = this.getReferConf();
		return rc == null ? null : rc.getId();
	}

	public String getReferTypeId() {
		ReferenceConf rc = this.getReferConf();
		return rc == null ? null : rc.getReferTypeId();
	}

	/**
	 * These two methods return the same fields as getSourceId and getTargetId.
	 */
	public String getSrcObjId() {
		return this.sourceId;
	}

	public String getTgtObjId() {
		return this.targetId;
	}

	public String getSrcAttrId() {
		return super.getAttrId();
	}
}
