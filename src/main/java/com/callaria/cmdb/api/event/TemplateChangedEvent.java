/*
 * Carries a change to a template, identified only by its template code. That code serves as the
 * object key and is the one entry added to the serialized map after the parent's fields; the data
 * constructor stamps the current time.
 */
package com.callaria.cmdb.api.event;

import com.callaria.cmdb.api.util.StringMapParams;

import java.util.Map;

public class TemplateChangedEvent extends ObjectChangedEvent {

	private String templateCode;

	public TemplateChangedEvent() {

	}

	public TemplateChangedEvent(ObjectChangedType changedType, String templateCode) {
		super(changedType);
		this.templateCode = templateCode;
	}

	public String getObjectType() {
		return "Template";
	}

	public String getObjectKey() {
		return templateCode;
	}

	public String getTemplateCode() {
		return templateCode;
	}

	@Override
	public void writeObject(Map<String, String> data) {
		super.writeObject(data);
		data.put("templateCode", templateCode);
	}

	@Override
	public void readObject(Map<String, String> data) {
		super.readObject(data);
		this.templateCode = StringMapParams.checkString(data, "templateCode");
	}

}
