/*
 * Carries a change to one instance, keyed by instance id, with its template code and the id of the
 * user who made the change. The data constructor stamps the current time through the parent.
 * writeObject and readObject add three string entries after the parent's changedType and
 * occurTime, using the same keys in both directions.
 */
package com.callaria.cmdb.api.event;

import com.callaria.cmdb.api.util.StringMapParams;

import java.util.Map;

/**
 * 实例变更事件。
 */
public class InstanceChangedEvent extends ObjectChangedEvent {

	private String templateCode;

	private String instanceId;
	
	private String changeUserId;

	public InstanceChangedEvent() {

	}

	public InstanceChangedEvent(ObjectChangedType changedType, String templateCode, String instanceId, String changeUserId) {
		super(changedType);
		this.templateCode = templateCode;
		this.instanceId = instanceId;
		this.changeUserId = changeUserId;
	}

	public String getObjectType() {
		return "Instance";
	}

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
		data.put("templateCode", this.templateCode);
		data.put("instanceId", this.instanceId);
		data.put("changeUserId", this.changeUserId);
	}

	@Override
	public void readObject(Map<String, String> data) {
		// The parent reads first, so an unknown changedType code throws before any field here is
		// set.
		super.readObject(data);
		this.templateCode = StringMapParams.checkString(data, "templateCode");
		this.instanceId = StringMapParams.checkString(data, "instanceId");
		this.changeUserId = StringMapParams.checkString(data, "changeUserId");
	}

}
