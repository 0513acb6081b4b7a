/*
 * Serves trunk-region instance lookups from an Ehcache self-populating cache and drops entries
 * when instance-change events arrive; every other region goes straight to the parent client's
 * remote service. On a cache miss, the inner entry factory loads the instance through the parent's
 * uncached getInstanceById. Construction calls startup, which starts the event client if needed
 * and registers a listener for InstanceChangedEvent. Each event removes that instance id from the
 * cache, so the next read reloads it. After shutdown the listener is detached, and cached entries
 * are no longer invalidated.
 */
package com.callaria.cmdb.api.client;

import com.callaria.cmdb.api.data.DataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.TrunkDataRegion;
import com.callaria.cmdb.api.event.Event;
import com.callaria.cmdb.api.event.InstanceChangedEvent;
import com.callaria.cmdb.api.service.CMDBDataService;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.api.service.CMDBServiceFactory;
import com.callaria.cmdb.api.util.CacheManager;
import com.callaria.cmdb.api.util.SystemProperties;
import com.callaria.coredb.logic.impl.CIGroupFacadeImpl;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;
import net.sf.ehcache.constructs.blocking.SelfPopulatingCache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 带缓存功能的CMDB数据客户端
 * 
 */
public class CMDBDataCache extends CMDBDataClient {

	/**
	 * Name looked up in CacheManager to get the underlying cache that the self-populating wrapper
	 * decorates.
	 */
	private static final String TRUNK_INSTANCE_CACHE = "trunkInstance";

	private static final Log logger = LogFactory.getLog(CMDBDataCache.class);

	private CMDBEventClient client;

	/**
	 * Non-null exactly while the cache is started: startup uses it to reject a second start, and
	 * shutdown clears it.
	 */
	private CMDBEventListener eventListener;

	/**
	 * Built lazily by getTrunkInstanceCache and stays null until the first lookup or invalidation,
	 * so read it only through that method.
	 */
	private Ehcache trunkInstanceCache;

	/**
	 * 创建CMDB客户端缓存。
	 * 
	 * @param dataService
	 *            实例服务客户端
	 * @param modelClient
	 *            模型服务客户端
	 * @param client
	 *            事件订阅客户端
	 */
	public CMDBDataCache(CMDBDataService dataService, CMDBModelClient modelClient, CMDBEventClient client) {
		super(dataService, modelClient);
		// The client must be assigned before startup runs, because startup calls isRunning and
		// addListener on it.
		this.client = client;

		// 启动该实例的功能
		startup();
	}

	/**
	 * 创建CMDB客户端缓存。
	 * 
	 * @param dataService
	 *            实例服务客户端
	 * @param modelService
	 *            模型服务客户端
	 * @param client
	 *            事件订阅客户端
	 */
	public CMDBDataCache(CMDBDataService dataService, CMDBModelService modelService, CMDBEventClient client) {
		super(dataService, modelService);
		this.client = client;

		// 启动该实例的功能
		startup();
	}

	@Override
	public Instance getInstanceById(DataRegion region, String id) {
		// Only the trunk region is cached. For example, a lookup of id "x" in
		// TrunkDataRegion.INSTANCE calls get("x") on the wrapper, which loads through
		// TrunkInstanceFactory on a miss; any other region bypasses the cache.
		if (region.equals(TrunkDataRegion.INSTANCE)) {
			Element element = getTrunkInstanceCache().get(id);
			if (element == null)
				return null;

			// If the factory produced null for this key, the cast yields null as well, so callers
			// see a missing instance.
			return (Instance) element.getValue();
		}
		return super.getInstanceById(region, id);
	}

	private Ehcache getTrunkInstanceCache() {
		// Double-checked lazy creation: the outer check skips locking once the wrapper exists, and
		// the inner check stops two threads that both saw null from each wrapping the cache.
		if (trunkInstanceCache == null) {
			synchronized (CIGroupFacadeImpl.class) {
				if (trunkInstanceCache == null) {
					Ehcache cache = CacheManager.getCache(TRUNK_INSTANCE_CACHE);
					// The wrapper makes get() call TrunkInstanceFactory.createEntry for an absent
					// key and store the result under that key.
					trunkInstanceCache = new SelfPopulatingCache(cache, new TrunkInstanceFactory());
				}
			}
		}
		return trunkInstanceCache;
	}

	/**
	 * 启用缓存的功能
	 */
	public void startup() {
		// The constructor already calls startup, so calling it again on a started cache throws;
		// after shutdown it can run again.
		if (eventListener != null)
			throw new IllegalStateException("缓存已启用，不能再次启用");

		// One event client may be shared by several caches, as in main, so it is started only when
		// it is not already running.
		if (!client.isRunning())
			client.startup();

		eventListener = new CMDBEventListener();
		// Only InstanceChangedEvent is registered, so relationship or model changes do not evict
		// any cached instance.
		client.addListener(InstanceChangedEvent.class, eventListener);
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("CMDBDataCache[%s]已启用", client.getClientId()));
		}
	}

	/**
	 * 停用缓存的功能
	 */
	public void shutdown() {
		// A second call only logs. Neither cached entries nor the shared event client are touched
		// here.
		if (eventListener != null) {
			client.removeListener(eventListener);
			eventListener = null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("CMDBDataCache[%s]已停用", client.getClientId()));
		}
	}

	/**
	 * Lets the inner factory reach the parent's uncached lookup; calling getInstanceById from
	 * there would hit the override and re-enter the cache.
	 */
	private Instance callSuperGetInstanceById(DataRegion dataRegion, String id) {
		return super.getInstanceById(dataRegion, id);
	}

	/**
	 * Entry factory for the trunk cache: on a miss it loads one instance by id from the remote
	 * service.
	 */
	private class TrunkInstanceFactory implements CacheEntryFactory {

		@Override
		public Object createEntry(Object key) throws Exception {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("建立缓存[TrunkInstanceCache]项目，Key[%s]", key));
			}
			// Any load failure is logged and turned into null, so callers see a missing instance
			// instead of an exception.
			try {
				return callSuperGetInstanceById(TrunkDataRegion.INSTANCE, (String) key);
			} catch (Exception e) {
				logger.warn(String.format("建立缓存[TrunkInstanceCache]项目失败，Key[%s]。错误：%s", key, e));
				logger.debug("堆栈：", e);
				return null;
			}
		}

	}

	/**
	 * Registered only for InstanceChangedEvent, which is what the cast in handle expects.
	 */
	private class CMDBEventListener implements EventListener {

		@Override
		public void handle(Event event) {
			clearCache(((InstanceChangedEvent) event).getInstanceId());
		}

	}

	private void clearCache(String instanceId) {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("清理缓存[TrunkInstanceCache]项目，Key[%s]", instanceId));
		}
		// Removes only this key; the next getInstanceById for it reloads it through the factory.
		getTrunkInstanceCache().remove(instanceId);
	}

	/**
	 * Manual timing run against a live service. It times an uncached first fetch, ten repeated
	 * fetches, a fetch after the entry is cleared, and a first fetch from a second cache instance.
	 */
	public static void main(String[] args) {
		String ip = SystemProperties.getString(CMDBServiceFactory.SERVICE_IP_CONFIG, CMDBServiceFactory.SERVICE_IP_DEFAULT);

		// 创建事件客户端
		CMDBEventClient client = new CMDBEventClient("test", ip, EventClient.SERVICE_PORT_DEFAULT);
		// 创建远程服务工厂
		CMDBServiceFactory factory = new CMDBServiceFactory(ip, SystemProperties.getInteger(CMDBServiceFactory.SERVICE_PORT_CONFIG, CMDBServiceFactory.SERVICE_PORT_DEFAULT));
		// 创建客户端缓存
		CMDBDataCache cache = new CMDBDataCache(factory.getDataService(), factory.getModelService(), client);

		String instanceId = "admin";

		// 测试1：首次获取对象的时间
		long startTime = System.currentTimeMillis();
		cache.getInstanceById(TrunkDataRegion.INSTANCE, instanceId);
		System.out.println(String.format("首次获取时间：%dms", System.currentTimeMillis() - startTime));

		// 测试2：连续10次获取对象的时间
		long secondTime = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			cache.getInstanceById(TrunkDataRegion.INSTANCE, instanceId);
		}
		System.out.println(String.format("累加10次获取时间：%dms", System.currentTimeMillis() - secondTime));

		// 测试3：清除缓存后获取对象的时间
		cache.clearCache(instanceId);
		long clearTime = System.currentTimeMillis();
		cache.getInstanceById(TrunkDataRegion.INSTANCE, instanceId);
		System.out.println(String.format("清除缓存后获取时间：%dms", System.currentTimeMillis() - clearTime));

		// 测试4：使用另一个缓存客户端实例获取第1次对象的时间
		CMDBDataCache cache_1 = new CMDBDataCache(factory.getDataService(), factory.getModelService(), client);

		// The second cache shares the same event client, so its startup finds the client running
		// and only adds another listener.
		startTime = System.currentTimeMillis();
		cache_1.getInstanceById(TrunkDataRegion.INSTANCE, instanceId);
		System.out.println(String.format("第2个对象首次获取时间：%dms", System.currentTimeMillis() - startTime));
	}
}
