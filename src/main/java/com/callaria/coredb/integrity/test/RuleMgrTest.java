/*
 * JUnit 3 test case that gets the instance facade from the shared TestContext; getRuleTest only
 * performs that lookup.
 */
package com.callaria.coredb.integrity.test;

import com.callaria.coredb.logic.InstanceFacade;
import com.callaria.coredb.test.TestContext;

import junit.framework.TestCase;

public class RuleMgrTest extends TestCase {

	InstanceFacade getInstanceFacade() {
		return TestContext.getInstance().getInstanceFacade();
	}

	public void getRuleTest() {
		getInstanceFacade();
	}
}
