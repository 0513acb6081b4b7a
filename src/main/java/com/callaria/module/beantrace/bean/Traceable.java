package com.callaria.module.beantrace.bean;

import java.util.List;

/**
 * 可追踪版本的对象。记录版本时保存其可读写的简单属性、组合属性和动态属性。
 */
public interface Traceable {
	/**
	 * 对象标识
	 */
	String getBeanId();

	/**
	 * 对象类型，对应同类型的BeanTraceSupport
	 */
	String getBeanType();

	/**
	 * 组合属性，元素为PropertyTraced
	 */
	List getCompositeProps() throws Exception;

	/**
	 * 简单属性值的显示值
	 */
	Object getDisplayValue(String property, Object value);

	/**
	 * 动态属性，元素为PropertyTraced（已设置显示值）
	 */
	List getTracedDynaProperties();
}
