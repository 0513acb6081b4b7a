/*
 * Starts an embedded CoreDB for tests and hands out its facades and API clients. The constructor
 * disables model auto-update, enables RMI only when asked, picks the JDBC properties file and
 * starts the database. getInstance lazily creates a process-wide instance without RMI, unless
 * setInstance installed another one first. The client getters build each client once, looking up
 * service beans from the Spring context of the shared instance. The data clients reuse the model
 * clients, so a first call to getPMDBDataClient creates all four clients.
 */
package com.callaria.coredb.test;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.service.CMDBDataService;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.CoreDB;
import com.callaria.coredb.logic.CIGroupFacade;
import com.callaria.coredb.logic.InstanceFacade;
import com.callaria.coredb.logic.ReferenceFacade;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.support.dynaform.form.logic.TempletViewConfFacade;
import com.callaria.pmdb.api.client.PMDBDataClient;
import com.callaria.pmdb.api.client.PMDBModelClient;
import com.callaria.pmdb.api.service.PMDBDataService;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.File;
import java.util.Properties;

import org.springframework.context.ApplicationContext;

public class TestContext {
	private static TestContext instance;
	private CoreDB coredb;
	private CMDBModelClient cmdbModelClient;
	private CMDBDataClient cmdbDataClient;
	private PMDBModelClient pmdbModelClient;
	private PMDBDataClient pmdbDataClient;

	/**
	 * Creates the default instance on the first call; an instance registered earlier through
	 * setInstance, as TestServer does, is returned instead.
	 */
	public static TestContext getInstance() {
		if (instance == null)
			instance = new TestContext(false);
		return instance;
	}

	public TestContext(boolean startRMI) {
		String userdir = System.getProperty("user.dir");
		// This is a JVM-wide system property, so it stays in effect for all code in the process
		// once any TestContext has been constructed.
		System.setProperty("coredb.model.autoUpdate", "false");
		Properties opts = new Properties();
		opts.put("coredb.rmi.enable", Boolean.toString(startRMI));
		//如果存在/test/conf/jdbc.properties文件，则使用，否则使用默认的/conf/jdbc.properties
		File file = new File(userdir + "/test/conf/jdbc.properties");
		if (file.exists())
			opts.put("coredb.jdbc.path", userdir + "/test/conf/jdbc.properties");
		else
			opts.put("coredb.jdbc.path", userdir + "/conf/jdbc.properties");
		// Each construction starts a separate CoreDB from these options.
		coredb = new CoreDB(opts);
		coredb.startup();
	}

	public InstanceFacade getInstanceFacade() {
		return coredb.getInstanceFacade();
	}

	public TempletFacade getTempletFacade() {
		return coredb.getTempletFacade();
	}

	public TempletViewConfFacade getTempletViewConfFacade() {
		return coredb.getTempletViewConfFacade();
	}

	public CIGroupFacade getCiGroupFacade() {
		return coredb.getCiGroupFacade();
	}

	public ReferenceFacade getReferenceFacade() {
		return coredb.getReferenceFacade();
	}

	public ApplicationContext getContext() {
		return coredb.getContext();
	}

	public static void setInstance(TestContext instance) {
		TestContext.instance = instance;
	}

	public CMDBModelClient getCMDBModelClient() {
		if (cmdbModelClient == null)
			cmdbModelClient = new CMDBModelClient((CMDBModelService) getInstance().getContext().getBean("cmdbModelService"));
		return cmdbModelClient;
	}

	public CMDBDataClient getCMDBDataClient() {
		if (cmdbDataClient == null)
			cmdbDataClient = new CMDBDataClient((CMDBDataService) getInstance().getContext().getBean("cmdbDataService"), getCMDBModelClient());
		return cmdbDataClient;
	}
	
	public PMDBModelClient getPMDBModelClient() {
		if (pmdbModelClient == null)
			pmdbModelClient = new PMDBModelClient((PMDBModelService) getInstance().getContext().getBean("pmdbModelService"));
		return pmdbModelClient;
	}

	public PMDBDataClient getPMDBDataClient() {
		if (pmdbDataClient == null)
			pmdbDataClient = new PMDBDataClient(getCMDBDataClient(), getCMDBModelClient(), (PMDBDataService) getInstance().getContext().getBean("pmdbDataService"), getPMDBModelClient());
		return pmdbDataClient;
	}
}
