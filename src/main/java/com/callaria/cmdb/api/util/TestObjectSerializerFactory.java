/*
 * Round-trips an AttributeChangedEvent through the default ObjectSerializerFactory and checks both
 * the exact serialized text and that reading it back gives an equal object.
 */
package com.callaria.cmdb.api.util;

import com.callaria.cmdb.api.event.AttributeChangedEvent;
import com.callaria.cmdb.api.event.ObjectChangedType;

import java.util.Date;

import junit.framework.TestCase;

public class TestObjectSerializerFactory extends TestCase {
	public void testSerializer() {
		AttributeChangedEvent inst = new AttributeChangedEvent(
				ObjectChangedType.CREATED, 
				new Date(0), 
				"001", 
				"Computer", 
				"name");
		String data = ObjectSerializerFactory.getDefault().writeObject(inst);
		// The expected text has one key=value line per field, with _objectType first, the enum
		// written in lower case, and the Date written as epoch milliseconds (0 from new Date(0)).
		assertEquals(data, "_objectType=AttributeChangedEvent\nchangedType=created\noccurTime=0\nattributeId=001\ntemplateCode=Computer\nattributeCode=name\n");
		AttributeChangedEvent newInst = (AttributeChangedEvent) ObjectSerializerFactory.getDefault().readObject(data);
		assertEquals(inst, newInst);
	}
	
	
}
