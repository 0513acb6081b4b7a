/*
 * Base test case; constructing it initializes the shared test context.
 */
package com.callaria.coredb.model.test;

import com.callaria.coredb.test.TestContext;

import junit.framework.TestCase;

public class ModelUnitTest extends TestCase
{
	public ModelUnitTest()
	{
	 	TestContext.getInstance();
	}
}
