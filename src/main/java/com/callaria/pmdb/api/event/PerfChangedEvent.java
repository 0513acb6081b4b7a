/*
 * Event describing a change to one instance's performance indicator group, identified by template
 * code, group code and instance id. writeObject and readObject move these three fields through a
 * string map after the superclass handles its own entries, so the keys used in both methods must
 * stay in step.
 */
package com.callaria.pmdb.api.event;

import com.callaria.cmdb.api.event.ObjectChangedEvent;
import com.callaria.cmdb.api.event.ObjectChangedType;
import com.callaria.cmdb.api.util.StringMapParams;

import java.util.Date;
import java.util.Map;

/**
 * PMDB指标值明细变化事件
 */
public class PerfChangedEvent extends ObjectChangedEvent {
	private String templateCode;
	private String perfGroupCode;
	private String instanceId;
	
	/**
	 * The blank constructor lets the event be created first and then filled by readObject.
	 */
	public PerfChangedEvent() {
		
	}

	public PerfChangedEvent(ObjectChangedType changedType, Date occurTime,
			String templateCode, String perfGroupCode, String instanceId) {
		super(changedType, occurTime);
		this.templateCode = templateCode;
		this.perfGroupCode = perfGroupCode;
		this.instanceId = instanceId;
	}
	
	@Override
	public String getObjectType() {
		return "PerfIndicatorGroup";
	}
	
	@Override
	public String getObjectKey() {
		// The key joins instance id and group code with a dot, so instance "web01" and group "cpu"
		// give "web01.cpu"; a null part appears as the text "null".
		return instanceId + "." + perfGroupCode;
	}
	
	public String getTemplateCode() {
		return templateCode;
	}
	
	public String getPerfGroupCode() {
		return perfGroupCode;	
	}
	
	public String getInstanceId() {
		return instanceId;
	}
	
	@Override
	public void writeObject(Map<String, String> data) {
		super.writeObject(data); 
		data.put("templateCode", templateCode);
		data.put("perfGroupCode", perfGroupCode);
		data.put("instanceId", instanceId);
	}
	
	@Override
	public void readObject(Map<String, String> data) {
		super.readObject(data); 
		templateCode = StringMapParams.checkString(data, "templateCode");
		perfGroupCode = StringMapParams.checkString(data, "perfGroupCode");
		instanceId = StringMapParams.checkString(data, "instanceId");
	}
	
}
