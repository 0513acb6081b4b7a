/*
 * Keeps one process-wide holder for the resource-template cache facade. The facade must be
 * injected through the setter before any caller asks for it. Until then, the getter logs a fatal
 * message and throws EnvironmentException instead of returning null.
 */
package com.callaria.coredb.cache.manager;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.coredb.cache.logic.TempletCacheFacade;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CoreDB配置库模型缓存管理器
 */
public class CoreDBCacheMgr {
	private static final transient Log logger = LogFactory.getLog(CoreDBCacheMgr.class);
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and never returns
	 * null.
	 */
	private static CoreDBCacheMgr instance = new CoreDBCacheMgr();
	private TempletCacheFacade templetCacheFacade;
	
	/**
	 * 获取CoreDBCacheMgr实例
	 * @return CoreDBCacheMgr实例
	 */
	public static CoreDBCacheMgr getInstance(){
		return instance;
	}
	
	/**
	 * 获取资源模板缓存HLB，未设置时抛出异常
	 */
	public TempletCacheFacade getTempletCacheFacade(){
		if( templetCacheFacade == null ){
			logger.fatal("CoreDB配置库模型缓存故障！,可能导致配置项管理无法工作！请检查！");
			throw new EnvironmentException("CoreDB配置库模型缓存故障！,可能导致配置项管理无法工作！请检查！");
		}
		return templetCacheFacade;
	}
	
	/**
	 * 设置资源模板缓存HLB
	 * @param templetCacheFacade 资源模板缓存HLB
	 */
	public void setTempletCacheFacade(TempletCacheFacade templetCacheFacade){
		this.templetCacheFacade = templetCacheFacade;
	}
}
