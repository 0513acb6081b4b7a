package com.callaria.module.beantrace.logic;

/**
 * 某类型可追踪对象的支持者，由BeanTraceFacade按对象类型登记。
 */
public interface BeanTraceSupport {
	/**
	 * 所支持的对象类型
	 */
	String getBeanType();

	/**
	 * 对象的某个版本被撤销后的通知
	 */
	void onRestractTracedResult(String beanId, String version);
}
