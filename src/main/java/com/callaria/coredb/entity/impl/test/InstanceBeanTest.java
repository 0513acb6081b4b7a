/*
 * Loads one stored instance through the test context's instance facade and clones it. It then sets
 * every data value of the original to "123" and prints the clone's values, so the output shows
 * whether the clone sees that change.
 */
package com.callaria.coredb.entity.impl.test;

import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.DataValue;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.test.TestContext;

import junit.framework.TestCase;

public class InstanceBeanTest extends TestCase {

	public void testClone() throws CloneNotSupportedException {
		InstanceBean inst = (InstanceBean) TestContext.getInstance().getInstanceFacade()
		.loadRealInstance("6369276b-4798-409b-a646-19368b5439e7");
		
		InstanceBean clone = (InstanceBean)inst.clone();
		
		for (AttributeValue av : inst.getAttributeValues())
		for (DataValue dv : av.getDataValues())
		 dv.setValue("123");		
		
		for (AttributeValue av : clone.getAttributeValues())
			for (DataValue dv : av.getDataValues())
			System.out.println(dv.getValue());
	}

}
