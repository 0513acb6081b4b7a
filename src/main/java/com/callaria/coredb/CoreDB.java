/*
 * Runs CoreDB as a Spring ClassPathXmlApplicationContext built from a fixed list of module XML
 * files, with synchronized startup and shutdown. Before building the context, startup fills three
 * path system properties that are not already set, taking each from the options or else from a
 * conf folder under user.dir. The RMI module is added only when its option is set. Facade getters
 * fetch beans by name through getContext, which works only between a successful startup and
 * shutdown.
 */
package com.callaria.coredb;

import com.callaria.coredb.logic.CIGroupFacade;
import com.callaria.coredb.logic.CoreDBRunningStateManager;
import com.callaria.coredb.logic.InstanceFacade;
import com.callaria.coredb.logic.ReferenceFacade;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.support.dynaform.form.logic.TempletViewConfFacade;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * CoreDB运行时
 */
public class CoreDB {

	public static final String OPT_RMI_ENABLE = "coredb.rmi.enable";
	public static final String OPT_JDBC_PATH = "coredb.jdbc.path";
	public static final String OPT_SYSTEM_PATH = "coredb.system.path";
	public static final String OPT_CI_RULES_PATH = "coredb.ci.rules.path";

	private static final transient Log logger = LogFactory.getLog(Runtime.class);
	/**
	 * A null context means "not running". Startup, shutdown and getContext all test this field.
	 */
	private ClassPathXmlApplicationContext context;
	/**
	 * The caller's Properties object is kept by reference, not copied.
	 */
	private Properties opts;

	public CoreDB() {
		opts = new Properties();
	}

	public CoreDB(Properties opts) {
		this.opts = opts;
	}

	/**
	 * 启动CoreDB
	 */
	public synchronized void startup() {
		// A second startup call is a no-op that only logs a warning.
		if (context != null) {
			logger.warn("CoreDB 已启动");
			return;
		}

		try {
			logger.info("CoreDB 启动中...");

			String userdir = System.getProperty("user.dir");
			// These values are set JVM-wide and persist after shutdown. They affect every later
			// CoreDB or CoreDBConfig in the process.
			checkSystemProperty(OPT_JDBC_PATH, userdir + "/conf/jdbc.properties");
			checkSystemProperty(OPT_SYSTEM_PATH, userdir + "/conf/system.properties");
			checkSystemProperty(OPT_CI_RULES_PATH, userdir + "/conf/ci-rules.xml");

			ArrayList<String> contextFiles = new ArrayList<String>();
			contextFiles.add("appContext-module-coredb.xml");
			contextFiles.add("appContext-module-coredb-ci.xml");
			contextFiles.add("appContext-module-coredb-indictor.xml");
			contextFiles.add("appContext-module-coredb-model.xml");
			contextFiles.add("appContext-module-beantrace.xml");
			contextFiles.add("appContext-module-bizcode.xml");
			// 启动时根据配置选项决定是否加载RMI服务的bean
			if (opts.getProperty(OPT_RMI_ENABLE, "false").equals("true")) {
				contextFiles.add("/com/callaria/coredb/appContext-module-coredb-rmi.xml");
			}
			// The standalone file is last in the list. With Spring's default overriding, its beans
			// replace any earlier definitions with the same name.
			contextFiles.add("/com/callaria/coredb/appContext-module-coredb-standalone.xml");

			context = new ClassPathXmlApplicationContext(contextFiles.toArray(new String[0]));
			// The flag is set only after the context has been built without error.
			CoreDBRunningStateManager.startOk = true;
			logger.info("CoreDB 启动完成");
		} catch (Throwable err) {
			// A failed build leaves context null, so startup can be called again.
			logger.error("CoreDB 启动失败", err);
			throw new RuntimeException("CoreDB 启动失败!", err);
		}
	}

	public synchronized void shutdown() {
		if (context == null) {
			logger.warn("CoreDB 已关闭");
			return;
		}

		logger.info("CoreDB 关闭...");
		try {
			context.destroy();
			// Context is cleared only after destroy succeeds. If destroy throws, the instance
			// still counts as running, and the new RuntimeException carries no cause.
			context = null;
			logger.info("CoreDB 关闭完成");
		} catch (Throwable err) {
			logger.warn("CoreDB 关闭失败");
			if (logger.isDebugEnabled())
				logger.debug(err);
			throw new RuntimeException("CoreDB测试运行时启动失败");
		}
	}

	/**
	 * Precedence is existing system property, then opts, then the default. With none set and
	 * user.dir "/app", the JDBC path becomes "/app/conf/jdbc.properties".
	 */
	private void checkSystemProperty(String name, String defaultValue) {
		String value = System.getProperty(name);
		if (value != null)
			return;
		System.setProperty(name, opts.getProperty(name, defaultValue));
	}

	public InstanceFacade getInstanceFacade() {
		return (InstanceFacade) getContext().getBean("instanceFacade");
	}

	public CIGroupFacade getCiGroupFacade() {
		return (CIGroupFacade) getContext().getBean("ciGroupFacade");
	}

	public TempletFacade getTempletFacade() {
		return (TempletFacade) getContext().getBean("templetFacade");
	}

	public TempletViewConfFacade getTempletViewConfFacade() {
		return (TempletViewConfFacade) getContext().getBean("templetViewConfFacade");
	}

	public ReferenceFacade getReferenceFacade() {
		return (ReferenceFacade) getContext().getBean("referenceFacade");
	}

	public ApplicationContext getContext() {
		// This throws IllegalAccessError, an Error rather than an Exception, so catch blocks for
		// Exception miss it.
		if (context == null)
			throw new IllegalAccessError("CoreDB 还未启动");
		return context;
	}

}
