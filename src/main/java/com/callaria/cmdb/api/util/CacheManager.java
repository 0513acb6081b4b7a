/*
 * Holds one shared Ehcache manager, built at class load from the configured XML file or a default
 * manager if that fails, and hands out named caches, creating unknown ones on demand.
 */
package com.callaria.cmdb.api.util;

import net.sf.ehcache.Cache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 简单的缓存管理器类
 * 
 */
public class CacheManager {
	private static final Log logger = LogFactory.getLog(CacheManager.class);
	private static net.sf.ehcache.CacheManager manager;
	private static String configFile = System.getProperty("cmdb.cache.config",
			System.getProperty("user.dir") + "/conf/cache.xml");
	
	static {
		try {
			manager = new net.sf.ehcache.CacheManager(configFile);
		} catch (Exception e) {
			logger.warn(String.format("缓存配置文件[%s]读取失败，将使用默认缓存。错误：%s", configFile, e));
			logger.debug("堆栈：", e);
			manager = new net.sf.ehcache.CacheManager();
		}
	}

	/**
	 * 获取缓存
	 * @param name	缓存名称
	 * @return		缓存对象
	 */
	public static Cache getCache(String name) {
		Cache cache = manager.getCache(name);
		if (cache == null) {
			logger.warn(String.format("无法获取缓存[%s]，将使用默认配置缓存。", name));
			// Unknown names get a 500-entry in-memory cache with no disk overflow and a 300-second
			// idle expiry. It is registered so later calls return the same cache.
			cache = new Cache(name, 500, false, false, 0, 300);
			manager.addCache(cache);
		}
		return cache;
	}
}
