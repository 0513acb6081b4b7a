/*
 * Keeps the Spring application context in a static field so that classes not managed by Spring can
 * reach it.
 */
package com.callaria.coredb.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 保存Spring上下文供非Spring管理的类取用，须在上下文中注册为bean。
 */
public class SpringUtils implements ApplicationContextAware {
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		// Spring calls this when the bean is created; the field is static and shared by every
		// instance, so the most recent context set wins.
		applicationContext = context;
	}

	/**
	 * 未注册为bean或上下文未加载时返回null。
	 */
	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
