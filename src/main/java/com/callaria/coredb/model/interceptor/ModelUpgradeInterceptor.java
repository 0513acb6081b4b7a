/*
 * Spring before-advice that rejects intercepted method calls with EnvironmentException while a
 * model upgrade runs, except on the thread doing the upgrade.
 */
package com.callaria.coredb.model.interceptor;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.coredb.model.entity.ModelUpgradeUtil;

import java.lang.reflect.Method;

import org.springframework.aop.MethodBeforeAdvice;

/**
 * 配置库模型升级支持，当配置库模型升级的时候，除升级线程外所有经过此拦截的方法调用都会抛出EnvironmentException异常，不允许调用
 * 
 */
public class ModelUpgradeInterceptor implements MethodBeforeAdvice {

	@Override
	public void before(Method method, Object[] args, Object target) throws Throwable {
		// Both flags are set by ModelLogic.upgrade and cleared in its finally block.
		if(ModelUpgradeUtil.isUpgrading() && !ModelUpgradeUtil.getCurrentThreadUpgradeSign())
			throw new EnvironmentException("配置库模型正在升级，coreDB部分配置项将暂时锁定，请稍后重试！");
	}

}
