package com.callaria.cmdb.api.util;

import com.callaria.cmdb.api.error.ConnectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/**
 * RMI工具类，提供RMI连接工具方法
 */
public class RMIUtil {
	private static final Log logger = LogFactory.getLog(RMIUtil.class);

	/**
	 * 通过RMI协议构建远程服务对象
	 *
	 * @param ip 服务器地址
	 * @param port RMI服务端口
	 * @param serviceType 服务类型
	 * @param serviceInterface 服务接口Class对象
	 * @param retryTime 最大重试次数，可以为0 表示最多尝试一次，即不重试
	 * @param retryInterval 重试间隔，单位：毫秒
	 * @return 服务对象
	 */
	public static Object getRemoteService(String ip, int port, String serviceType,	Class<?> serviceInterface, int retryTime, int retryInterval) {
		String url = "rmi://" + ip + ":" + port + "/" + serviceType;
		if (retryTime < 0) 
			throw new IllegalArgumentException("参数retryTime不能小于0");
		if (retryInterval <= 0)
			throw new IllegalArgumentException("参数retryInterval不能小于或等于0");
		final RmiProxyFactoryBean rmiProxyFactoryBean = new RmiProxyFactoryBean();
		rmiProxyFactoryBean.setServiceInterface(serviceInterface);
		rmiProxyFactoryBean.setServiceUrl(url);
		// Eager lookup makes afterPropertiesSet contact the registry, so connection failures
		// surface inside the retry loop rather than on first use.
		rmiProxyFactoryBean.setLookupStubOnStartup(true);
		rmiProxyFactoryBean.setRefreshStubOnConnectFailure(true);
		rmiProxyFactoryBean.setBeanClassLoader(serviceInterface.getClassLoader());

		// retryTime counts retries, so there is one more attempt than that. retryTime 2 gives
		// three attempts with two sleeps, and the third failure throws with the last cause.
		retryTime++;
		for (int i = 0; i < retryTime; i++) {
			try {
				rmiProxyFactoryBean.afterPropertiesSet();
				return rmiProxyFactoryBean.getObject();
			} catch (RemoteAccessException e) {
				if (i + 1 >= retryTime)	// 已经是最后一次机会
					throw new ConnectionException(String.format("建立远程CMDB服务连接失败，参数[%s]", url), e);
				// 记录日志
				logger.debug(String.format("建立远程CMDB服务连接尝试失败第%d次，参数[%s]", i + 1, url), e);
				// 等待一定时间后进行下一次尝试
				try {
					Thread.sleep(retryInterval);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		// Reached only when the loop never runs, as when a retryTime of Integer.MAX_VALUE wraps to
		// a negative number after the increment.
		throw new ConnectionException(String.format("建立远程CMDB服务连接失败，参数[%s]", url));
	}
}
