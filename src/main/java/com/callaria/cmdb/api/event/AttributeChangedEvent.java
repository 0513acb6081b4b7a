/*
 * Carries a change to one attribute as an event whose object key is the attribute id, along with
 * the template code and attribute code. One constructor stamps the current time through the parent
 * and the other takes a given time. writeObject and readObject move the three fields into and out
 * of a string map after the parent's changedType and occurTime entries, so both methods must keep
 * using the same keys.
 */
package com.callaria.cmdb.api.event;

import com.callaria.cmdb.api.util.StringMapParams;

import java.util.Date;
import java.util.Map;

/**
 * 属性变更事件。
 */
public class AttributeChangedEvent extends ObjectChangedEvent {

	private String attributeId;

	private String templateCode;

	private String attributeCode;

	public AttributeChangedEvent() {

	}

	public AttributeChangedEvent(ObjectChangedType changedType, String attributeId, String templateCode, String attributeCode) {
		super(changedType);
		this.attributeId = attributeId;
		this.templateCode = templateCode;
		this.attributeCode = attributeCode;
	}

	public AttributeChangedEvent(ObjectChangedType changedType, Date occurTime,  String attributeId, String templateCode,
			String attributeCode) {
		super(changedType, occurTime);
		this.attributeId = attributeId;
		this.templateCode = templateCode;
		this.attributeCode = attributeCode;
	}

	public String getObjectType() {
		return "Attribute";
	}

	public String getObjectKey() {
		return attributeId;
	}

	public String getTemplateCode() {
		return templateCode;
	}

	public String getAttributeId() {
		return attributeId;
	}

	public String getAttributeCode() {
		return attributeCode;
	}

	@Override
	public void writeObject(Map<String, String> data) {
		super.writeObject(data);
		data.put("attributeId", attributeId);
		data.put("templateCode", templateCode);
		data.put("attributeCode", attributeCode);
	}

	@Override
	public void readObject(Map<String, String> data) {
		super.readObject(data);
		this.attributeId = StringMapParams.checkString(data, "attributeId");
		this.templateCode = StringMapParams.checkString(data, "templateCode");
		this.attributeCode = StringMapParams.checkString(data, "attributeCode");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || obj instanceof AttributeChangedEvent == false)
			return false;
		AttributeChangedEvent e = (AttributeChangedEvent) obj;
		// Equality compares only the three codes, ignoring case, and ignores changedType and
		// occurTime, so a CREATED and a DELETED event for the same attribute compare equal.
		if (attributeId.equalsIgnoreCase(e.attributeId) && 
			templateCode.equalsIgnoreCase(e.templateCode) &&
			attributeCode.equalsIgnoreCase(e.attributeCode))
			return true;
		return false;
	}

}
