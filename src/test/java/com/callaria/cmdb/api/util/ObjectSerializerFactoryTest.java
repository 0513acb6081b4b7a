/*
 * Round-trips a StateChangedEvent through the default ObjectSerializerFactory, checking the exact
 * text and then the fields read back.
 */
package com.callaria.cmdb.api.util;

import static org.junit.Assert.assertEquals;

import com.callaria.cmdb.api.event.ObjectChangedType;
import com.callaria.pmdb.api.event.StateChangedEvent;

import java.util.Date;

import org.junit.Test;

/**
 * 带新旧值的状态事件经cmdb-osf.properties登记的序列化器写成文本并读回。
 */
public class ObjectSerializerFactoryTest {

	@Test
	public void stateChangedEventRoundTrip() {
		StateChangedEvent event = new StateChangedEvent(ObjectChangedType.UPDATED, new Date(1000), "PC", "alert_lev", "i1", "10", "20");
		String text = ObjectSerializerFactory.getDefault().writeObject(event);
		// One key=value per line ending in a newline, type tag first; the date is written as epoch
		// milliseconds and the changed type in lower case.
		assertEquals("_objectType=StateChangedEvent\nchangedType=updated\noccurTime=1000\ntemplateCode=PC\nstateCode=alert_lev\n"
				+ "instanceId=i1\noldValue=10\nnewValue=20\n", text);

		StateChangedEvent read = (StateChangedEvent) ObjectSerializerFactory.getDefault().readObject(text);
		assertEquals(ObjectChangedType.UPDATED, read.getChangedType());
		assertEquals(new Date(1000), read.getOccurTime());
		// The object key joins instanceId and stateCode with a dot, "i1" and "alert_lev" giving
		// "i1.alert_lev".
		assertEquals("i1.alert_lev", read.getObjectKey());
		assertEquals("PC", read.getTemplateCode());
		assertEquals("10", read.getOldValue());
		assertEquals("20", read.getNewValue());
	}
}
