/*
 * Event for a created, updated or deleted instance, carrying its template code, instance id and
 * the changing user's id. It can be built from an InstanceOperResult type code, reports the
 * instance id as its object key, and writes its fields to a string map after the superclass's
 * entries, reading them back in the same way.
 */
package com.callaria.cmdb.impl.entity;

import com.callaria.cmdb.api.event.ObjectChangedEvent;
import com.callaria.cmdb.api.event.ObjectChangedType;
import com.callaria.cmdb.api.util.StringMapParams;

import java.util.Map;

public class RealInstanceChangedEvent extends ObjectChangedEvent {
	private String templateCode;
	private String instanceId;
	private String changeUserId;

	/**
	 * Leaves every field null until readObject fills them from a map.
	 */
	public RealInstanceChangedEvent() {
	}

	public RealInstanceChangedEvent(ObjectChangedType changedType,
			String templateCode, String instanceId, String changeUserId) {
		super(changedType);
		this.templateCode = templateCode;
		this.instanceId = instanceId;
		this.changeUserId = changeUserId;
	}

	public RealInstanceChangedEvent(int instOperType, String templateCode,
			String instanceId, String changeUserId) {
		this(getChangeType(instOperType), templateCode, instanceId,
				changeUserId);
	}

	/**
	 * Maps codes 1, 2 and 3 to CREATED, UPDATED and DELETED; TYPE_NONE (0) or any other value
	 * throws IllegalArgumentException, so a no-op result cannot become an event.
	 */
	private static ObjectChangedType getChangeType(int instOperType) {
		switch (instOperType) {
		case InstanceOperResult.TYPE_INSERTED:
			return ObjectChangedType.CREATED;
		case InstanceOperResult.TYPE_UPDATED:
			return ObjectChangedType.UPDATED;
		case InstanceOperResult.TYPE_DELETED:
			return ObjectChangedType.DELETED;
		default:
			throw new IllegalArgumentException(String.format(
					"不支持的InstOperType[%d]", instOperType));
		}
	}

	@Override
	public String getObjectType() {
		return "Instance";
	}

	@Override
	public String getObjectKey() {
		return instanceId;
	}

	public String getTemplateCode() {
		return templateCode;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getChangeUserId() {
		return changeUserId;
	}

	@Override
	public void writeObject(Map<String, String> data) {
		super.writeObject(data);
		data.put("templateCode", templateCode);
		data.put("instanceId", instanceId);
		data.put("changeUserId", changeUserId);
	}

	/**
	 * Key names must match those used in writeObject, or the fields will not round-trip.
	 */
	@Override
	public void readObject(Map<String, String> data) {
		super.readObject(data);
		templateCode = StringMapParams.checkString(data, "templateCode");
		instanceId = StringMapParams.checkString(data, "instanceId");
		changeUserId = StringMapParams.checkString(data, "changeUserId");
	}
}
