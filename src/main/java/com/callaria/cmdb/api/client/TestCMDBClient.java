/*
 * Base for client API tests. setUp takes the shared model and data clients from TestContext and
 * builds a ModelChecker over the model client, so subclasses must call super.setUp before using
 * them.
 */
package com.callaria.cmdb.api.client;

import com.callaria.cmdb.api.util.ModelChecker;
import com.callaria.coredb.test.TestContext;

import junit.framework.TestCase;

/**
 * <p>
 * 配置管理库客户端API测试基类。
 * </p>
 *
 */
public abstract class TestCMDBClient extends TestCase {
	protected CMDBModelClient modelClient;
	protected CMDBDataClient dataClient;
	protected ModelChecker checker;

	protected void setUp() throws Exception {
		this.modelClient = TestContext.getInstance().getCMDBModelClient();
		this.dataClient = TestContext.getInstance().getCMDBDataClient();
		this.checker = new ModelChecker(this.modelClient);
	}

}
