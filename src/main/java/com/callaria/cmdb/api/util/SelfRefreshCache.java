/*
 * Wraps an Ehcache in a SelfPopulatingCache whose misses are filled by a caller-supplied factory,
 * and can keep those entries current. An interceptor around the factory records every key it
 * builds without error. When a positive refresh interval is given, a scheduled job periodically
 * calls get on each recorded key, so entries that have expired or been removed are rebuilt through
 * the factory. The interceptor, the job and clear all share the key set.
 */
package com.callaria.cmdb.api.util;

import com.callaria.cmdb.impl.logic.SchedulerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;
import net.sf.ehcache.constructs.blocking.SelfPopulatingCache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 自动刷新的缓存
 *
 */
public class SelfRefreshCache {
	private static final Log logger = LogFactory.getLog(SelfRefreshCache.class);
	private SelfPopulatingCache cache;
	private CacheEntryInterceptor interceptor;
	private CacheRefersher refresher;
	/**
	 * Null when refreshing is off, which tells the interceptor and clear to skip key tracking. It
	 * is synchronized because the job and cache loads touch it at the same time.
	 */
	private Set<Object> refreshKeys;
	
	/**
	 * 基于指定缓存建立一个自动刷新缓存
	 * 
	 * @param cache 底层缓存
	 * @param factory 缓存项工厂
	 * @param refreshInterval 刷新间隔，小于等于0时不刷新
	 *
	 * @throws CacheException
	 */
	public SelfRefreshCache(Ehcache cache, CacheEntryFactory factory, long refreshInterval) throws CacheException {
		this.interceptor = new CacheEntryInterceptor(factory);
		this.cache = new SelfPopulatingCache(cache, interceptor);
		if (refreshInterval > 0)
			try {
				this.refresher = new CacheRefersher();
				this.refreshKeys = Collections.synchronizedSet(new HashSet<Object>());
				// The key set is created before scheduling, so if scheduling fails keys are still
				// recorded and only the warning is logged.
				SchedulerFactory.scheduleJob(cache.getName() + "-refersher", refreshInterval, refresher);
			} catch (Exception e) {
				logger.warn(String.format("建立[%s]缓存刷新器失败。错误：%s", cache.getName(), e));
				logger.debug("堆栈：", e);
			}
	}
	
	private class CacheRefersher implements Runnable {

		@Override
		public void run() {
			if (logger.isDebugEnabled())
				logger.debug(String.format("刷新缓存[%s]，Key数量[%d]", cache.getName(), refreshKeys.size()));
			try {
				// Copies the keys first so that loads adding new keys during the loop cannot
				// disturb the iteration.
				List<Object> keys = new ArrayList<Object>(refreshKeys.size());
				keys.addAll(refreshKeys);
				for (Object key : keys)
					cache.get(key);
			} catch (Throwable e) {
				logger.warn(String.format("刷新缓存[%s]失败。错误：%s", cache.getName(), e));
				logger.debug("堆栈：", e);
			}
		}
		
	}
	
	private class CacheEntryInterceptor implements CacheEntryFactory {
		private CacheEntryFactory factory;

		public CacheEntryInterceptor(CacheEntryFactory factory) {
			this.factory = factory;
		}

		@Override
		public Object createEntry(Object key) throws Exception {
			if (logger.isDebugEnabled())
				logger.debug(String.format("建立缓存[%s]项目，Key[%s]", cache.getName(), key));
			try {
				Object value = factory.createEntry(key);
				if (refreshKeys != null && !refreshKeys.contains(key))
					refreshKeys.add(key);
				return value;
			} catch (Exception e) {
				logger.warn(String.format("建立缓存[%s]项目失败，Key[%s]。错误：%s", cache.getName(), key, e));
				logger.debug("堆栈：", e);
				// A failure is logged and turned into a null value, and the key is not recorded
				// for refresh.
				return null;
			}
		}
	}

	/**
	 * 清除缓存
	 *
	 * @param includeKeys 是否包括关键字列表也清除
	 */
	public void clear(boolean includeKeys) {
		if (includeKeys && refreshKeys != null)
			refreshKeys.clear();
		if (getSize() <= 0)
			return;
		if (logger.isDebugEnabled())
			logger.debug("清除缓存：" + this.cache.getName());
		this.cache.removeAll();
	}

	public int getSize() {
		return this.cache.getSize();
	}

	public Element get(Object key) {
		return this.cache.get(key);
	}
}
