/*
 * Keeps one process-wide instance whose BeanTraceFacade is injected through setBeanTraceFacade;
 * getBeanTraceFacade returns null until that setter has run, so callers must not use it before the
 * context is up.
 */
package com.callaria.module.beantrace.logic;

/**
 * 版本追踪模块的入口，由Spring（appContext-module-beantrace.xml）设置门面。
 */
public class BeanTraceFacadeMgr {
	private static final BeanTraceFacadeMgr instance = new BeanTraceFacadeMgr();

	public static BeanTraceFacadeMgr getInstance() {
		return instance;
	}

	private BeanTraceFacadeMgr() {
	}

	private BeanTraceFacade beanTraceFacade;

	public BeanTraceFacade getBeanTraceFacade() {
		return beanTraceFacade;
	}

	public void setBeanTraceFacade(BeanTraceFacade beanTraceFacade) {
		this.beanTraceFacade = beanTraceFacade;
	}
}
