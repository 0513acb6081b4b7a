/*
 * Carries a change to one relationship, keyed by its relationship id and holding its relationship
 * type code. It writes and reads these two as relationshipTypeCode and relationshipId after the
 * parent's fields.
 */
package com.callaria.cmdb.api.event;

import com.callaria.cmdb.api.util.StringMapParams;

import java.util.Map;

/**
 * 关系变更事件。
 */
public class RelationshipChangedEvent extends ObjectChangedEvent {

	private String relationshipTypeCode;

	private String relationshipId;

	public RelationshipChangedEvent() {

	}

	/**
	 * The templateCode argument is stored as relationshipTypeCode and instanceId as
	 * relationshipId; occurTime is set to now.
	 */
	public RelationshipChangedEvent(ObjectChangedType changedType, String templateCode, String instanceId) {
		super(changedType);
		this.relationshipTypeCode = templateCode;
		this.relationshipId = instanceId;
	}

	/**
	 * Returns "Relationship" as its object type.
	 */
	public String getObjectType() {
		return "Relationship";
	}

	public String getObjectKey() {
		return relationshipId;
	}

	public String getTypeCode() {
		return relationshipTypeCode;
	}

	/**
	 * Returns the relationship id, the same value as getObjectKey.
	 */
	public String getInstanceId() {
		return relationshipId;
	}

	@Override
	public void writeObject(Map<String, String> data) {
		super.writeObject(data);
		data.put("relationshipTypeCode", this.relationshipTypeCode);
		data.put("relationshipId", this.relationshipId);
	}

	@Override
	public void readObject(Map<String, String> data) {
		super.readObject(data);
		this.relationshipTypeCode = StringMapParams.checkString(data, "relationshipTypeCode");
		this.relationshipId = StringMapParams.checkString(data, "relationshipId");
	}

}
