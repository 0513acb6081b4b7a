/*
 * Holds the dictionary component's two facades in one eager singleton; the getters return null
 * until the setters have been called, so the facades are usable only after container wiring.
 */
package com.callaria.component.bizcode.logic;

import com.callaria.component.bizcode.logic.internal.BizCodeMgrFacade;

/**
 * 字典组件的入口，由Spring（appContext-module-bizcode.xml）设置各门面。
 */
public class BizCodeFacadeMgr {
	private static final BizCodeFacadeMgr instance = new BizCodeFacadeMgr();

	public static BizCodeFacadeMgr getInstance() {
		return instance;
	}

	private BizCodeFacadeMgr() {
	}

	private BizCodeFacade bizCodeFacade;

	private BizCodeMgrFacade bizCodeMgrFacade;

	public BizCodeFacade getBizCodeFacade() {
		return bizCodeFacade;
	}

	public void setBizCodeFacade(BizCodeFacade bizCodeFacade) {
		this.bizCodeFacade = bizCodeFacade;
	}

	public BizCodeMgrFacade getBizCodeMgrFacade() {
		return bizCodeMgrFacade;
	}

	public void setBizCodeMgrFacade(BizCodeMgrFacade bizCodeMgrFacade) {
		this.bizCodeMgrFacade = bizCodeMgrFacade;
	}
}
