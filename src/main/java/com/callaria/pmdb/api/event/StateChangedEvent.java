/*
 * Event recording that one state indicator of an instance moved from an old value to a new one,
 * keyed by instance id and state code. Its five fields go to and from a string map through
 * writeObject and readObject, and each of these first delegates to the superclass so the base
 * fields travel too.
 */
package com.callaria.pmdb.api.event;

import com.callaria.cmdb.api.event.ObjectChangedEvent;
import com.callaria.cmdb.api.event.ObjectChangedType;
import com.callaria.cmdb.api.util.StringMapParams;

import java.util.Date;
import java.util.Map;

public class StateChangedEvent extends ObjectChangedEvent {
	private String templateCode;
	private String stateCode;
	private String instanceId;
	private String oldValue;
	private String newValue;
	
	/**
	 * The blank constructor supports building the event from a map through readObject.
	 */
	public StateChangedEvent() {
		
	}

	public StateChangedEvent(ObjectChangedType changedType, Date occurTime,
			String templateCode, String stateCode, String instanceId,
			String oldValue, String newValue) {
		super(changedType, occurTime);
		this.templateCode = templateCode;
		this.stateCode = stateCode;
		this.instanceId = instanceId;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	@Override
	public String getObjectType() {
		return "StateIndicator";
	}
	
	@Override
	public String getObjectKey() {
		// The key has the same dot-joined shape as the performance event's key, so "host1" and
		// "cpuState" give "host1.cpuState".
		return instanceId + "." + stateCode;
	}
	
	public String getTemplateCode() {
		return templateCode;
	}
	
	public String getStateCode() {
		return stateCode;
	}
	
	public String getInstanceId() {
		return instanceId;
	}
	
	public String getOldValue() {
		return oldValue;
	}
	
	public String getNewValue() {
		return newValue;
	}
	
	@Override
	public void writeObject(Map<String, String> data) {
		super.writeObject(data); 
		data.put("templateCode", templateCode);
		data.put("stateCode", stateCode);
		data.put("instanceId", instanceId);		
		data.put("oldValue", oldValue);
		data.put("newValue", newValue);		
	}
	
	@Override
	public void readObject(Map<String, String> data) {
		// Reads back the same five keys that writeObject puts, after the superclass has read its
		// own entries.
		super.readObject(data); 
		templateCode = StringMapParams.checkString(data, "templateCode");
		stateCode = StringMapParams.checkString(data, "stateCode");
		instanceId = StringMapParams.checkString(data, "instanceId");
		oldValue = StringMapParams.checkString(data, "oldValue");
		newValue = StringMapParams.checkString(data, "newValue");		
	}
	
}
