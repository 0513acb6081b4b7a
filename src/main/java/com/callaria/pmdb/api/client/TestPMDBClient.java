/*
 * Base class for JUnit 3 tests that need the PMDB and CMDB clients. Before each test, setUp takes
 * all four clients from the shared TestContext and builds a ModelChecker on the PMDB model client.
 */
package com.callaria.pmdb.api.client;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.util.ModelChecker;

import junit.framework.TestCase;

public abstract class TestPMDBClient extends TestCase {
	protected CMDBModelClient cmdbModelClient;
	protected CMDBDataClient cmdbDataClient;
	protected PMDBModelClient pmdbModelClient;
	protected PMDBDataClient pmdbDataClient;
	protected ModelChecker checker;

	protected void setUp() throws Exception {
		cmdbModelClient = TestContext.getInstance().getCMDBModelClient();
		cmdbDataClient = TestContext.getInstance().getCMDBDataClient();
		pmdbModelClient = TestContext.getInstance().getPMDBModelClient();
		pmdbDataClient = TestContext.getInstance().getPMDBDataClient();
		// Built on the same model client that the tests use, so the checker's lookups share that
		// client's caches.
		checker = new ModelChecker(pmdbModelClient);
	}
}
