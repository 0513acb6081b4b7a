/*
 * Starts the CoreDB server context in process and reads the root type Object through it. It then
 * checks that the model and data services are also reachable as RMI clients built by
 * CMDBServiceFactory on the local host.
 */
package com.callaria.coredb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.service.CMDBServiceFactory;
import com.callaria.cmdb.api.util.SystemProperties;
import com.callaria.coredb.test.TestContext;

import org.junit.BeforeClass;
import org.junit.Test;

public class CoreDBServerTest {

	/**
	 * setInstance replaces the shared TestContext for the whole JVM, so any test that runs later
	 * in it also sees the server context.
	 */
	@BeforeClass
	public static void startServer() {
		// as TestServer does: the server context with the RMI exporters
		TestContext.setInstance(new TestContext(true));
	}

	@Test
	public void readsTheRootTemplateInProcess() {
		CMDBModelClient client = TestContext.getInstance().getCMDBModelClient();
		assertEquals("Object", client.getTemplateByCode("Object").getCode());
		// An unknown code yields null rather than an exception.
		assertNull(client.getTemplateByCode("NoSuch"));
	}

	@Test
	public void servesClientsOverRmi() {
		// The port comes from the system property named by SERVICE_PORT_CONFIG and falls back to
		// SERVICE_PORT_DEFAULT.
		CMDBServiceFactory factory = new CMDBServiceFactory("127.0.0.1", SystemProperties.getInteger(
				CMDBServiceFactory.SERVICE_PORT_CONFIG, CMDBServiceFactory.SERVICE_PORT_DEFAULT));
		CMDBModelClient model = new CMDBModelClient(factory.getModelService());
		assertEquals("Object", model.getTemplateByCode("Object").getCode());
		// The data client is built on the RMI model client.
		assertTrue(new CMDBDataClient(factory.getDataService(), model).isServiceAvaliable());
	}
}
