/*
 * Holds coredb context in one lazily created instance. It carries a web context URL, which falls
 * back to the coredb.context.url setting while unset. It also carries a thread-local operating
 * user that each thread sets with setCurrentUser.
 */
package com.callaria.coredb.environment;

import com.callaria.coredb.CoreDBConfig;

/**
 * coredb上下文
 * 
 */
public class CoreDBContext {
	private static CoreDBContext coreDBContext;
	private static ThreadLocal<CoreDBUser> threadLocal = new ThreadLocal<CoreDBUser>();
	private String contextUrl;
	
	public static CoreDBContext getInstance() {
		if (coreDBContext == null)
			coreDBContext = new CoreDBContext();
		return coreDBContext;
	}
	
	private CoreDBContext() {}

	/**
	 * Web应用的上下文地址（表单中的链接、附件的访问地址以其开头）：由调用方（Web宿主）设置，
	 * 未设置时取配置coredb.context.url。
	 */
	public String getContextUrl() {
		if (contextUrl == null)
			return CoreDBConfig.getInstance().getString("coredb.context.url");
		return contextUrl;
	}

	public void setContextUrl(String contextUrl) {
		this.contextUrl = contextUrl;
	}

	/**
	 * 获取操作用户，若不存在，则自动创建“自动发现”操作用户
	 * 
	 */
	public CoreDBUser getCurrentUser() {
		return getCurrentUser("null", "自动发现");
	}
	
	private CoreDBUser _getCurrentUser() {
		return (CoreDBUser)threadLocal.get();
	}

	/**
	 * 获取操作用户，若不存在，则使用传入的缺省值创建
	 * 
	 */
	public CoreDBUser getCurrentUser(String defUserId, String defUserName) {
		CoreDBUser coredbUser=_getCurrentUser();
		// A default user built here is never stored in the thread-local, so each call on a thread
		// without a user gets a new object.
		return coredbUser==null ? new CoreDBUser(defUserId, defUserName) : coredbUser;
	}

	/**
	 * 设置当前线程的操作用户
	 * 
	 * @param coreDBUser 用户
	 */
	public void setCurrentUser(CoreDBUser coreDBUser) {
		threadLocal.set(coreDBUser);
	}
}
