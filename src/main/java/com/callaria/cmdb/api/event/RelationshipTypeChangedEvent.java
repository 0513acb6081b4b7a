/*
 * Carries a change to a relationship type, identified only by its type code. That code is both the
 * object key and the one entry this class adds to the serialized map after the parent's
 * changedType and occurTime.
 */
package com.callaria.cmdb.api.event;

import com.callaria.cmdb.api.util.StringMapParams;

import java.util.Map;

/**
 * 关系类型变更事件。
 */
public class RelationshipTypeChangedEvent extends ObjectChangedEvent {

	private String relationshipTypeCode;

	public RelationshipTypeChangedEvent() {

	}

	/**
	 * occurTime is taken from the current time by the parent constructor.
	 */
	public RelationshipTypeChangedEvent(ObjectChangedType changedType, String relationshipTypeCode) {
		super(changedType);
		this.relationshipTypeCode = relationshipTypeCode;
	}

	public String getObjectType() {
		return "RelationshipType";
	}

	public String getObjectKey() {
		return relationshipTypeCode;
	}

	public String getTypeCode() {
		return relationshipTypeCode;
	}

	@Override
	public void writeObject(Map<String, String> data) {
		super.writeObject(data);
		data.put("relationshipTypeCode", relationshipTypeCode);
	}

	@Override
	public void readObject(Map<String, String> data) {
		super.readObject(data);
		this.relationshipTypeCode = StringMapParams.checkString(data, "relationshipTypeCode");
	}

}
