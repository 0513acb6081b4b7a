package com.callaria.cmdb.api.service;

import com.callaria.cmdb.api.util.RMIUtil;
import com.callaria.cmdb.api.util.SystemProperties;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CMDB服务的远程/本地（动态）连接工厂。
 *
 * <p>关于远程/本地（动态）连接：
 * <p>如CLASSPATH中存在CMDB实现代码，优先调用本地代码，否则自动使用远程服务。
 */
public class CMDBServiceFactory {
	/**
	 * CMDB主机默认IP。
	 */
	public static final String SERVICE_IP_DEFAULT = "127.0.0.1";

	/**
	 * CMDB主机默认端口号。
	 */
	public static final int SERVICE_PORT_DEFAULT = 9103;

	/**
	 * CMDB主机IP的配置项名称。
	 */
	public static final String SERVICE_IP_CONFIG = "cmdb.service.ip";

	/**
	 * CMDB主机端口的配置项名称。
	 */
	public static final String SERVICE_PORT_CONFIG = "cmdb.service.port";

	/**
	 * CMDB远程连接重试次数配置项名称。
	 */
	public static final String SERVICE_CONNECT_RETRY_TIME = "cmdb.service.connectRetryTime";
	
	/**
	 * CMDB远程连接重试重试间隔（ms）配置项名称。
	 */
	public static final String SERVICE_CONNECT_RETRY_INTERVAL = "cmdb.service.connectRetryInterval";

	private static final Log logger = LogFactory.getLog(CMDBServiceFactory.class);

	/**
	 * Shared factory built on first use by getDefault through the no-argument constructor.
	 */
	private static volatile CMDBServiceFactory instance;

	/**
	 * 获取缺省实例。
	 *
	 * @return factory实例
	 */
	public static CMDBServiceFactory getDefault() {
		// Double-checked lazy creation; the field is volatile, so another thread sees the
		// reference only after construction finishes.
		if (instance == null)
			synchronized (CMDBServiceFactory.class) {
				if (instance == null) {
					instance = new CMDBServiceFactory();
				}
			}
		return instance;
	}

	/**
	 * 反射获取本地服务实例对象。获取失败时返回null。
	 */
	private static Object getLocalService(String className) {
		try {
			// Class.forName, getMethod and invoke can each throw; the catch below turns any of
			// those failures into a debug log and a null result.
			Class<?> clz = Class.forName(className);
			Method getDefault = clz.getMethod("getDefault");
			if (getDefault == null)
				throw new RuntimeException(String.format(
						"系统存在代码版本错误，类[%s]未实现getDefault方法", className));
			// getDefault is called as a static method, so the Class passed as the receiver is
			// ignored by reflection.
			return getDefault.invoke(clz);
		} catch (Exception e) {
			logger.debug(String.format("尝试连接本地CMDB服务失败，将使用远程服务。错误："),
					e);
			return null;
		}
	}

	private CMDBDataService dataService;
	private CMDBModelService modelService;

	/**
	 * 构造函数，自动按默认配置参数建立连接。
	 */
	public CMDBServiceFactory() {
		dataService = (CMDBDataService) getLocalService("com.callaria.cmdb.impl.service.CMDBDataServiceImpl");
		modelService = (CMDBModelService) getLocalService("com.callaria.cmdb.impl.service.CMDBModelServiceImpl");
		// Both services must be local for local mode; if only one loaded, initRemote overwrites
		// both fields with remote services.
		if (dataService != null && modelService != null)
			logger.debug("建立CMDB服务连接成功，参数[本地]。");
		else
			initRemote();
	}

	private void initRemote() {
		// The no-argument path reads the ip and port from SystemProperties, using the class
		// defaults when they are not configured.
		String ip = SystemProperties.getString(SERVICE_IP_CONFIG,
				SERVICE_IP_DEFAULT);
		int port = SystemProperties.getInteger(SERVICE_PORT_CONFIG,
				SERVICE_PORT_DEFAULT);
		initRemote(ip, port);
	}

	/**
	 * 构造函数。
	 * @param ip
	 * 		远程服务主机ip地址
	 * @param port
	 * 		远程服务主机端口号
	 */
	public CMDBServiceFactory(String ip, int port) {
		// This constructor never tries the local implementations.
		initRemote(ip, port);
	}

	/**
	 * 构造函数。
	 * @param ip
	 * 		远程服务主机ip地址
	 * @param port
	 * 		远程服务主机端口号
	 * @param retryTime
	 * 		重试次数
	 * @param retryInterval
	 * 		重试间隔（ms）
	 */
	public CMDBServiceFactory(String ip, int port, int retryTime, int retryInterval) {
		initRemote(ip, port, retryTime, retryInterval);
	}
	
	private void initRemote(String ip, int port) {
		// Falls back to 2 retries and 5*1000 = 5000 ms between them when the settings are absent.
		int retryTime = SystemProperties.getInteger(SERVICE_CONNECT_RETRY_TIME, 2);
		int retryInterval = SystemProperties.getInteger(SERVICE_CONNECT_RETRY_INTERVAL, 5*1000);
		
		initRemote(ip, port, retryTime, retryInterval);
	}

	private void initRemote(String ip, int port, int retryTime, int retryInterval) {
		// The data service is looked up before the model service, with the same host, port and
		// retry settings; the success line is logged only after both calls return.
		dataService = ((CMDBDataService) RMIUtil.getRemoteService(ip, port, CMDBDataService.SERVICE_NAME, CMDBDataService.class, retryTime, retryInterval));
		modelService = ((CMDBModelService) RMIUtil.getRemoteService(ip, port, CMDBModelService.SERVICE_NAME, CMDBModelService.class, retryTime, retryInterval));
		logger.debug(String.format("建立CMDB服务连接成功，参数[%s:%d]。", ip, Integer.valueOf(port)));
	}

	/**
	 * 获取CMDB数据服务。
	 *
	 * @return 数据服务实例
	 */
	public CMDBDataService getDataService() {
		// Returns the same object on every call, either a local instance or a remote service
		// obtained from RMIUtil.
		return dataService;
	}

	/**
	 * 获取CMDB模型服务。
	 *
	 * @return 模型服务实例
	 */
	public CMDBModelService getModelService() {
		return modelService;
	}
	
	/**
	 * 判断CMDB服务是否可用
	 */
	public boolean isServiceAvaliable() {
		// Only the data service is asked; the model service is not checked here.
		return dataService.isServiceAvaliable();
	}
}
