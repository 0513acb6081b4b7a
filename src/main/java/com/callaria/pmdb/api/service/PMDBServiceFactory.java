/*
 * Supplies one pair of PMDB data and model services, preferring in-process implementations and
 * otherwise connecting over RMI. The no-argument constructor first loads both local implementation
 * classes by reflection and calls their static getDefault. If either result is null, both services
 * are replaced by remote lookups. The remote address comes from system properties with fallback
 * defaults, and the retry settings come from SystemProperties. getDefault caches one shared
 * factory, while the other constructors connect directly to a given host.
 */
package com.callaria.pmdb.api.service;

import com.callaria.cmdb.api.util.RMIUtil;
import com.callaria.cmdb.api.util.SystemProperties;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PMDB服务获取工厂
 * 
 * 本类依次查询本地类com.callaria.pmdb.impl.service中类PMDBDataServiceImpl和PMDBModelServiceImpl的getDefault方法，如果都获取成功，则使用本地服务；
 * 否则，从System.Properties的pmdb.service.ip、pmdb.service.port获取ip、port，
 * 从SystemProperties的pmdb.service.connectRetryTime、pmdb.service.connectRetryInterval获取connectRetryTime、connectRetryInterval；
 * 未配置时使用默认值：127.0.0.1、9103、2次、5000毫秒；获取后，分别RMI获取PMDBDataService和PMDBModelService
 * 
 * 获取类PMDBDataService和PMDBModelService的单例实例，请使用这里的getDataService和getModelService
 * @see PMDBDataService
 * @see PMDBModelService
 */
public class PMDBServiceFactory {
	public static final String SERVICE_IP_DEFAULT = "127.0.0.1";
	public static final int SERVICE_PORT_DEFAULT = 9103;
	public static final String SERVICE_IP_CONFIG = "pmdb.service.ip";
	public static final String SERVICE_PORT_CONFIG = "pmdb.service.port";
	public static final String SERVICE_CONNECT_RETRY_TIME = "pmdb.service.connectRetryTime";
	public static final String SERVICE_CONNECT_RETRY_INTERVAL = "pmdb.service.connectRetryInterval";
	private static final Log logger = LogFactory.getLog(PMDBServiceFactory.class);
	private static volatile PMDBServiceFactory instance = null;
	private PMDBDataService dataService;
	private PMDBModelService modelService;
	
	/**
	 * Double-checked lazy creation; instance is volatile, so other threads see it fully built.
	 */
	public static PMDBServiceFactory getDefault() {
		if (instance == null) {
			synchronized (PMDBServiceFactory.class) {
				if (instance == null)
					instance =new PMDBServiceFactory();
			}
		}
		return instance;		
	}

	/**
	 * Any failure here, including a missing class, a missing method or an exception thrown by
	 * getDefault, is logged at debug level and turned into null, which the constructor reads as a
	 * signal to go remote.
	 */
	private static Object getLocalService(String className) {
		try {
			Class<?> serviceClass = Class.forName(className);
			Method getDefaultMethod = serviceClass.getMethod("getDefault");
			if (getDefaultMethod == null)
				throw new RuntimeException(String.format("系统存在代码版本错误，类[%s]未实现getDefault方法", className));
			return getDefaultMethod.invoke(serviceClass);
		} catch (Exception e) {
			logger.debug(String.format("尝试连接本地PMDB服务失败，将使用远程服务。错误："), e);
			return null;
		}
	}

	public PMDBServiceFactory() {
		dataService = (PMDBDataService) getLocalService("com.callaria.pmdb.impl.service.PMDBDataServiceImpl");
		modelService = (PMDBModelService) getLocalService("com.callaria.pmdb.impl.service.PMDBModelServiceImpl");
		// Local mode needs both services. If only one loaded, initRemote overwrites both, so the
		// two services always come from the same source.
		if (dataService != null && modelService != null)
			logger.debug("建立PMDB服务连接成功，参数[本地]。");
		else
			initRemote();
	}

	private void initRemote() {
		String ip = System.getProperty(SERVICE_IP_CONFIG, SERVICE_IP_DEFAULT);
		int port = SERVICE_PORT_DEFAULT;
		// A port value that is not an integer, such as "91a3", is logged and the default 9103 is
		// kept instead of failing construction.
		String text = System.getProperty(SERVICE_PORT_CONFIG);
		if (text != null) {
			try {
				port = Integer.parseInt(text);
			} catch (Exception e) {
				logger.warn(String.format("读取[%s]配置项失败，将使用默认值[%d]。错误：%s", SERVICE_PORT_CONFIG, port, e));
				logger.debug("堆栈：", e);
			}
		}
		initRemote(ip, port);
	}

	/**
	 * Skips the local lookup entirely and connects to the given host, taking the retry settings
	 * from SystemProperties.
	 */
	public PMDBServiceFactory(String ip, int port) {
		initRemote(ip, port);
	}
	
	public PMDBServiceFactory(String ip, int port, int retryTime, int retryInterval) {
		initRemote(ip, port, retryTime, retryInterval);
	}
	
	private void initRemote(String ip, int port) {
		// When the properties are absent, the retry time defaults to 2 and the interval to 5000
		// milliseconds.
		int retryTime = SystemProperties.getInteger(SERVICE_CONNECT_RETRY_TIME, 2);
		int retryInterval = SystemProperties.getInteger(SERVICE_CONNECT_RETRY_INTERVAL, 5000);
		initRemote(ip, port, retryTime, retryInterval);
	}

	/**
	 * Both lookups share the same host, port and retry settings, and the success message is logged
	 * only after both calls return.
	 */
	private void initRemote(String ip, int port, int retryTime,
			int retryInterval) {
		this.dataService = (PMDBDataService) RMIUtil.getRemoteService(ip, port,
				PMDBDataService.SERVICE_NAME, PMDBDataService.class, retryTime, retryInterval);
		this.modelService = (PMDBModelService) RMIUtil.getRemoteService(ip, port,
				PMDBModelService.SERVICE_NAME, PMDBModelService.class, retryTime, retryInterval);
		logger.debug(String.format("建立PMDB服务连接成功，参数[%s:%d]。", ip, port));
	}

	public PMDBDataService getDataService() {
		return dataService;
	}
	
	public PMDBModelService getModelService() {
		return modelService;
	}
	
}
