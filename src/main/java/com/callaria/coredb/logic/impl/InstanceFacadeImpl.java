/*
 * Acts as the service facade for configuration items. Reads go straight to InstanceDao, and writes
 * and audits are handed to StableCiLogic (the audited records) or RealTimeCiLogic (the temporary
 * "real" records that saveInstance writes and applyInstance later audits). Overloads without
 * explicit flags take their defaults from the audit policy that RuleMgr holds for the item's
 * templet code, and they pass 1 or 0 to the logic layer, or -1 where no flag is given. Two count
 * caches are built lazily on first use and emptied by an event listener when change events arrive.
 * Several entry points clear ThreadLocalInstance first because service threads are reused. Every
 * collaborator is injected through a setter and must be set before the first call.
 */
package com.callaria.coredb.logic.impl;

import com.callaria.cmdb.api.client.EventListener;
import com.callaria.cmdb.api.data.InstanceApplyStatus;
import com.callaria.cmdb.api.data.InstanceChangeStatus;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.error.ObjectNotFoundException;
import com.callaria.cmdb.api.event.Event;
import com.callaria.cmdb.api.event.InstanceChangedEvent;
import com.callaria.cmdb.api.event.ObjectChangedType;
import com.callaria.cmdb.api.util.CacheManager;
import com.callaria.cmdb.api.util.SelfRefreshCache;
import com.callaria.cmdb.impl.entity.InstanceOperResult;
import com.callaria.cmdb.impl.entity.RealInstanceChangedEvent;
import com.callaria.cmdb.impl.logic.EventPublisher;
import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.component.pagination.PagedList;
import com.callaria.coredb.dao.InstanceDao;
import com.callaria.coredb.dao.InstanceSourceDao;
import com.callaria.coredb.dao.ProcCIRelateDao;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.ImpactType;
import com.callaria.coredb.entity.InstKey;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.InstanceMergeInfo;
import com.callaria.coredb.entity.ProcCIRelate;
import com.callaria.coredb.entity.ReferenceDataValue;
import com.callaria.coredb.entity.SearchCondition;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.entity.ThreadLocalInstance;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.entity.impl.ReferenceDataValueImpl;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.integrity.entity.AuditPolicy;
import com.callaria.coredb.integrity.entity.AutoFill;
import com.callaria.coredb.integrity.entity.AutoFillItem;
import com.callaria.coredb.integrity.entity.Control;
import com.callaria.coredb.integrity.entity.Keys;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.logic.InstanceFacade;
import com.callaria.coredb.logic.ReferenceFacade;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.logic.internal.CascadeCiCounter;
import com.callaria.coredb.logic.internal.InstanceLogic;
import com.callaria.coredb.logic.internal.InstanceLogicHelper;
import com.callaria.coredb.logic.internal.RealTimeCiLogic;
import com.callaria.coredb.logic.internal.StableCiLogic;
import com.callaria.coredb.logic.internal.ThreadLocalInstanceHelper;
import com.callaria.module.beantrace.bean.TracedResult;
import com.callaria.module.beantrace.logic.BeanTraceFacade;
import com.callaria.module.beantrace.logic.BeanTraceFacadeMgr;
import com.callaria.coredb.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Element;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements InstanceFacade without its own transaction or locking logic; apart from the lazily
 * built caches and listener, the only state is the injected collaborators.
 */
public class InstanceFacadeImpl implements InstanceFacade {
	/**
	 * Cache name looked up in CacheManager for audited-item counts; the cache's configured
	 * time-to-live is reused when it is wrapped.
	 */
	private static final String INSTANCE_COUNT_CACHE = "instanceCount";
	/**
	 * Cache name for counts of items not yet audited, served by the isReal=true factory.
	 */
	private static final String REAL_INSTANCE_COUNT_CACHE = "realInstanceCount";
	/**
	 * Built on first access by getInstanceCountCache; read only through that getter so it is never
	 * used while null.
	 */
	private SelfRefreshCache instanceCountCache;
	private SelfRefreshCache realInstanceCountCache;
	/**
	 * Created and registered with the default EventPublisher by whichever cache is built first;
	 * later cache creations see it non-null and skip registration.
	 */
	private MyEventListener listener;
	/**
	 * Used by nearly every read, and by InstanceCountFactory when a cache entry is missing, so it
	 * must be injected before the first query.
	 */
	private InstanceDao instanceDao = null;
	private static final transient Log logger = LogFactory.getLog(InstanceFacadeImpl.class);
	
	/**
	 * Double-checked creation: the unlocked null test skips locking once the cache exists, and the
	 * second test inside the lock stops two threads from each building a cache. Both getters lock
	 * the same class object, so the listener check in createCache runs under that lock too.
	 */
	private SelfRefreshCache getInstanceCountCache() {
		if(instanceCountCache==null){
			synchronized (CIGroupFacadeImpl.class) {
				if(instanceCountCache==null){
					instanceCountCache = createCache(INSTANCE_COUNT_CACHE, false);
				}
			}
		}
		return instanceCountCache;
	}
	
	/**
	 * Same lazy pattern as getInstanceCountCache, but builds the not-audited cache with
	 * isReal=true.
	 */
	private SelfRefreshCache getRealInstanceCountCache(){
		if(realInstanceCountCache==null){
			synchronized (CIGroupFacadeImpl.class) {
				if(realInstanceCountCache==null){
					realInstanceCountCache = createCache(REAL_INSTANCE_COUNT_CACHE, true);
				}
			}
		}
		return realInstanceCountCache;
	}
	
	/**
	 * Wraps the named ehcache in a SelfRefreshCache whose entries are computed by an
	 * InstanceCountFactory for the given side, passing the cache's configured time-to-live as the
	 * third argument. Registers the change listener the first time any cache is built.
	 */
	private SelfRefreshCache createCache(String name, boolean isReal){
		SelfRefreshCache cache = new SelfRefreshCache(CacheManager.getCache(name), 
				new InstanceCountFactory(isReal), 
				CacheManager.getCache(name).getCacheConfiguration().getTimeToLiveSeconds());
		if(listener==null){
			listener = new MyEventListener();
			EventPublisher.getDefault().addEventListener(listener);
		}
		return cache;		
	}
	
	/**
	 * Routes change events to the matching cache: InstanceChangedEvent empties the audited counts
	 * and RealInstanceChangedEvent empties the not-audited counts, both with includeKeys=false.
	 * Other event types are ignored. Handling an event goes through the getters, so it builds the
	 * cache if it does not exist yet.
	 */
	private class MyEventListener implements EventListener {
		public void handle(Event event) {
			if(event instanceof InstanceChangedEvent){
				clearInstanceCache(false);
			}else if(event instanceof RealInstanceChangedEvent){
				clearRealInstanceCache(false);
			}
		}		
	}
	
	/**
	 * Computes one cache entry on a miss. The key is the extra query SQL string passed to
	 * queryInstancesCountOf…, and isReal selects the not-audited or the audited DAO count query.
	 */
	private class InstanceCountFactory implements CacheEntryFactory
	{
		private boolean isReal;
		
		public InstanceCountFactory(boolean isReal) {
			this.isReal = isReal;
		}

		/**
		 * Any exception from the DAO is logged as a warning, with the stack trace at debug level,
		 * and null is returned in place of a count map, so the caller gets no exception.
		 */
		public Object createEntry(Object arg) throws Exception {
			try{
				String key = (String)arg;
				if(isReal){
					return instanceDao.selectInstanceCountOfNotAudited(key);
				}else{
					return instanceDao.selectInstanceCountOfAudited(key);
				}				
			}catch(Exception e){
				logger.warn(String.format("建立节点统计缓存[isReal: %s]项目失败，Key[%s]。错误：%s", isReal, arg, e));
				logger.debug("堆栈：", e);
				return null;
			}
		}
	}
	
	/**
	 * includeKeys is passed through unchanged to SelfRefreshCache.clear.
	 */
	private void clearInstanceCache(boolean includeKeys){
		getInstanceCountCache().clear(includeKeys);
	}
	
	private void clearRealInstanceCache(boolean includeKeys){
		getRealInstanceCountCache().clear(includeKeys);
	}
	
	public void setInstanceDao(InstanceDao instanceDao) {
		this.instanceDao = instanceDao;
	}

	private TempletFacade templetFacade = null;

	public void setTempletFacade(TempletFacade templetFacade) {
		this.templetFacade = templetFacade;
	}

	private ReferenceFacade referenceFacade = null;

	public void setReferenceFacade(ReferenceFacade referenceFacade) {
		this.referenceFacade = referenceFacade;
	}

	private InstanceSourceDao instanceSourceDao = null;

	public void setInstanceSourceDao(InstanceSourceDao instanceSourceDao) {
		this.instanceSourceDao = instanceSourceDao;
	}

	/**
	 * Looked up from the BeanTraceFacadeMgr singleton on every call rather than stored in a field.
	 */
	private BeanTraceFacade getBTF() {
		return BeanTraceFacadeMgr.getInstance().getBeanTraceFacade();
	}

	private InstanceLogic instanceLogic = null;

	public void setInstanceLogic(InstanceLogic instanceLogic) {
		this.instanceLogic = instanceLogic;
	}

	private RealTimeCiLogic realTimeCiLogic = null;

	public void setRealTimeCiLogic(RealTimeCiLogic realTimeCiLogic) {
		this.realTimeCiLogic = realTimeCiLogic;
	}

	private StableCiLogic stableCiLogic = null;

	public void setStableCiLogic(StableCiLogic stableCiLogic) {
		this.stableCiLogic = stableCiLogic;
	}

	private ProcCIRelateDao procCIRelateDao = null;

	public void setProcCIRelateDao(ProcCIRelateDao procCIRelateDao) {
		this.procCIRelateDao = procCIRelateDao;
	}

	/**
	 * 创建一个配置项；如果返回结果不为空，则他的ID也必定不为空
	 * <p>视模板定义的审核策略而定，有可能执行立即审核；</p>
	 */
	public Instance insertInstance(Instance inst) {
		// Both flags come from the audit policy of inst's templet code, so the item must carry a
		// templet code that has a policy.
		return insertInstance(inst, isApplyNow(inst));
	}

	/**
	 * 创建一个配置项；如果返回结果不为空，则他的ID也必定不为空
	 * <p>当执行立即审核时，有可能会抛出CI审核失败异常</p>
	 */
	public Instance insertInstance(Instance inst, boolean applyNow) {
		// Only versionTracable is taken from policy here; applyNow comes from the caller.
		return insertInstance(inst, applyNow, isVersionTracable(inst));
	}

	/**
	 * 删除一个配置项目
	 * <p>视模板定义的审核策略而定，有可能执行立即审核；
	 * <p>当执行立即审核时，有可能会抛出CI审核失败异常
	 */
	public boolean deleteInstance(String instId) {
		// Loads the temporary record through the thread-local helper so its templet code can be
		// used for both policy lookups before the delete is delegated.
		Instance inst = ThreadLocalInstanceHelper.loadRealInstanceInThreadLocal(instId);
		return deleteInstance(instId, isApplyNow(inst), isVersionTracable(inst));
	}

	/**
	 * Clears the thread-local instance cache first and passes -1 for both flags, unlike the
	 * boolean overloads that pass 1 or 0.
	 */
	public int[] deleteInstanceByIds(String[] ids) {
		ThreadLocalInstance.clear();
		return stableCiLogic.deleteInstanceByIds(ids, -1, -1);
	}

	/**
	 * Passes -1 for both flags and, unlike deleteInstanceByIds(String[]), does not clear the
	 * thread-local cache.
	 */
	public int[] deleteInstanceByTempletId(String templetId) {
		return stableCiLogic.deleteInstanceByTempletId(templetId, -1, -1);
	}

	/**
	 * 批量删除多个ID的配置项
	 * 
	 * @param ids
	 *            要删除的实例的ID
	 * @param applyNow
	 *            操作状态是否立即生效
	 * @return int[] 操作结果
	 */
	public int[] deleteInstanceByIds(String[] ids, boolean applyNow) {
		// Maps applyNow to 1 or 0 and leaves the version flag at -1.
		return stableCiLogic.deleteInstanceByIds(ids, applyNow ? 1 : 0, -1);
	}

	public int[] deleteInstanceByIds(String[] ids, boolean applyNow, boolean versionTracable) {
		return stableCiLogic.deleteInstanceByIds(ids, applyNow ? 1 : 0,
				versionTracable ? 1 : 0);
	}

	/**
	 * 删除某个模板id下所有配置项
	 * 
	 * @param templetId
	 *            模板id
	 * @return int[] 操作结果
	 */
	public int[] deleteInstanceByTempletId(String templetId, boolean applyNow) {
		// Resolves versionTracable by loading the templet by id and reading the policy of its
		// code.
		return deleteInstanceByTempletId(templetId, applyNow, isVersionTracable(templetId));
	}

	public int[] deleteInstanceByTempletId(String templetId, boolean applyNow, boolean versionTracable) {
		return stableCiLogic.deleteInstanceByTempletId(templetId, applyNow ? 1 : 0,
				versionTracable ? 1 : 0);
	}

	/**
	 * 更新配置项
	 * <p>视模板定义的审核策略而定，有可能执行立即审核；
	 * <p>当执行立即审核时，有可能会抛出CI审核失败异常
	 */
	public boolean updateInstance(Instance inst) {
		// Both flags come from inst's audit policy before the update goes to StableCiLogic.
		return updateInstance(inst, isApplyNow(inst), isVersionTracable(inst));
	}

	public Instance loadInstanceByIdentifier(String identifier) {
		return instanceDao.loadInstanceByIdentifier(identifier);
	}

	@Override
	public Instance loadRealInstanceByIdentifier(String identifier) {
		return instanceDao.loadRealInstanceByIdentifier(identifier);
	}

	/**
	 * 根据模板id和关键字属性加载配置项，找不到时返回null
	 * 
	 * @param templetId
	 *            模板id
	 * @param idKey
	 *            关键字属性值
	 */
	public Instance loadByKeyAttrs(String templetId, Map<String, Object> idKey) {
		// Returns null before any lookup when the templet id is blank or there are no key values
		// to match.
		if (StringUtil.isNullOrBlank(templetId) || idKey == null
				|| idKey.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("根据关键属性加载配置项时，配置项类型id和属性值列表都不能为空!");
			}
			return null;
		}
		Templet tpl = templetFacade.loadTemplet(templetId);
		if (tpl == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("根据配置项类型id").append(templetId)
						.append("加载不到配置项类型！").toString());
			}
			return null;
		}
		// Builds a probe instance of the templet, fills it with the key values, and queries with
		// exact equality and no paging. Only the first match is returned; extra matches are
		// ignored and an empty result gives null.
		Instance inst = tpl.createInstance();
		InstanceLogicHelper.setupInstance(inst, idKey, false);
		List<Instance> insts = instanceDao.selectInstance(inst, null, true);
		if (insts.size() > 0)
			return insts.get(0);
		else
			return null;

	}

	/**
	 * 根据条形码加载配置项
	 * 
	 * @param barCode
	 *            条形码
	 * @return Instance 配置项
	 */
	public Instance loadByBarcode(String barCode) {
		// Probes by barcode alone with exactEqual=false and returns the first hit or null.
		if (Util.isEmpty(barCode))
			return null;
		Instance inst = new InstanceBean();
		inst.setBarcode(barCode);
		List<Instance> is = instanceDao.selectInstance(inst, null, false);
		return is.size() == 0 ? null : is.get(0);
	}

	/**
	 * 加载配置项
	 * 
	 * @param id
	 *            配置项id
	 * @return Instance 配置项
	 */
	public Instance loadInstance(String id) {
		// Empty ids short-circuit to null without a DAO call.
		if (Util.isEmpty(id))
			return null;
		return instanceDao.loadInstanceById(id);
	}
	
	public Instance getInstance(String id){
		return InstanceLogicHelper.getInstance(instanceDao, id);
	}

	/**
	 * 加载已经审核过的实例，如果id为空或者找不到相应的配置项，则返回null
	 * 
	 * @param id
	 * @return
	 */
	public Instance loadRealInstance(String id) {
		// Reads the temporary record, which applyInstance expects as input, rather than the
		// audited one.
		if (Util.isEmpty(id))
			return null;
		return instanceDao.loadRealInstanceById(id);
	}

	/**
	 * 根据Instances id查询数据，返回List
	 * 
	 * @param ids
	 *            配置项id.
	 * @return list的每一个元素为Instances
	 */
	public List<Instance> queryInstance(List<String> ids) {
		// The second flag selects the temporary side and the third requests simple instances; this
		// overload uses false for both.
		return instanceLogic.queryInstance(ids, false, false);
	}

	/**
	 * 根据Instances id查询已经审核过的实例，返回List，
	 * 
	 * @param ids
	 *            配置项id.
	 * @return list的每一个元素为Instances
	 */
	public List<Instance> queryRealInstance(List<String> ids) {
		return instanceLogic.queryInstance(ids, true, false);
	}

	public List<Instance> queryInstance(List<String> ids,boolean simpleInstance) {
		return instanceLogic.queryInstance(ids, false, simpleInstance);
	}

	/**
	 * 根据Instances id查询已经审核过的实例，返回List，
	 * 
	 * @param ids
	 *            配置项id.
	 * @return list的每一个元素为Instances
	 */
	public List<Instance> queryRealInstance(List<String> ids,boolean simpleInstance) {
		return instanceLogic.queryInstance(ids, true, simpleInstance);
	}

	/**
	 * 根据模板ID获取配置项列表
	 * 
	 * @param templetId
	 *            模板类型ID
	 * @param page
	 *            分页信息的封装类
	 * @return 配置项列表；templetId为空时返回null，模板不存在时返回空列表
	 */
	public List<Instance> queryByTempletId(String templetId, PageInfoWrapper page) {
		// Looks up the templet through CoreDBFactory rather than the injected templetFacade. An
		// empty id returns null, and an unknown templet returns an empty list, not null.
		if (StringUtils.isEmpty(templetId))
			return null;
		Instance inst = new InstanceBean();
		Templet templet = CoreDBFactory.getInstance().getTempletFacade()
				.loadTemplet(templetId);
		if (templet == null)
			return Collections.emptyList();
		inst.setTemplet(templet);
		return instanceDao.selectInstance(inst, page, false);
	}

	/**
	 * 根据引用ID获得本体
	 * 
	 * @param referId
	 *            引用关系的referId
	 * @return Instance 本体
	 */
	public Instance querySourceByReferId(String referId) {
		// The reference must exist, because its source id is read without a null check;
		// loadInstance then returns null for an empty source id.
		ReferenceDataValue rdv = referenceFacade.loadReferById(referId);
		return loadInstance(rdv.getSourceId());
	}

	/**
	 * 根据引用查询本体
	 * 
	 * @param refer
	 *            引用关系，不含已经创建的本体和目标。
	 * @return 一组本体列表
	 */
	public List<Instance> querySourcesByRefer(ReferenceDataValue refer) {
		// Makes one loadInstance call per matching reference, keeping reference order. A reference
		// with an empty source id adds a null entry rather than being skipped.
		List<ReferenceDataValue> rdvs = referenceFacade.selectReference(refer);
		List<Instance> insts = new ArrayList<Instance>(rdvs.size());
		for (ReferenceDataValue rdv : rdvs) {
			insts.add(loadInstance(rdv.getSourceId()));
		}
		return insts;
	}

	/**
	 * 根据引用ID获取该引用指向的目标配置项
	 * 
	 * @param referId
	 *            引用ID
	 * @return List<Instance> 目标配置项列表
	 */
	public List<Instance> queryTargetsByReferId(String referId) {
		// Builds a reference filter carrying only the id and reuses queryTargetsByRefer.
		ReferenceDataValue refer = new ReferenceDataValueImpl();
		refer.setId(referId);
		return queryTargetsByRefer(refer);
	}

	/**
	 * 根据引用查询所指向的目标配置项列表
	 * 
	 * @param refer
	 *            引用关系
	 * @return List<Instance> 目标配置项列表
	 */
	public List<Instance> queryTargetsByRefer(ReferenceDataValue refer) {
		List<ReferenceDataValue> rdvs = referenceFacade.selectReference(refer);
		List<Instance> insts = new ArrayList<Instance>(rdvs.size());
		for (ReferenceDataValue rdv : rdvs) {
			insts.add(loadInstance(rdv.getTargetId()));
		}
		return insts;
	}

	/**
	 * 根据引用查询所指向的已经审核过的配置项列表
	 * 
	 * @param refer
	 *            引用关系
	 * @return List<Instance> 目标配置项列表
	 */
	public List<Instance> queryRealTargetsByRefer(ReferenceDataValue refer) {
		// Uses the temporary-side reference query and loads each target from the temporary
		// records, so results reflect pending rather than audited state.
		List<ReferenceDataValue> rdvs = referenceFacade.selectRealReference(refer);
		List<Instance> insts = new ArrayList<Instance>(rdvs.size());
		for (ReferenceDataValue rdv : rdvs) {
			insts.add(loadRealInstance(rdv.getTargetId()));
		}
		return insts;
	}

	/**
	 * 查询两个本体之间的关联关系<br>
	 * 1、如果源或者目标配置项为空，则在查询中不考虑它的过滤条件； 2、如果源和目标配置项都为空，则抛出异常；
	 * 
	 * @return 返回找到的关联关系；
	 */
	public List<ReferenceDataValue> queryReferences(String srcObjId,
			String tgtObjId) {
		// Blank ids are trimmed to null, so that side is left out of the filter. For example, ("
		// ", "42") searches only by target 42, and ("", null) throws.
		srcObjId = StringUtils.trimToNull(srcObjId);
		tgtObjId = StringUtils.trimToNull(tgtObjId);
		if (srcObjId == null && tgtObjId == null)
			throw new IllegalArgumentException("参数srcObjId和tgtObjId不能同时为空！");
		ReferenceDataValue rdv = new ReferenceDataValueImpl();
		rdv.setSourceId(srcObjId);
		rdv.setTargetId(tgtObjId);
		return referenceFacade.selectReference(rdv);
	}

	/**
	 * 重置某类型配置项的Identifier重置标志。
	 * @param clzId
	 *            模板id
	 */
	public void updateIdentifierReset(String clzId) {
		// Delegates with manualIdentifierReset=false.
		instanceLogic.updateIdentifierReset(clzId, false);
	}
	
	/**
	 * 重置某类型配置项的Identifier重置标志。
	 * @param clzId
	 *            模板id
	 */
	public void updateIdentifierReset(String clzId,
			boolean manualIdentifierReset) {
		instanceLogic.updateIdentifierReset(clzId, manualIdentifierReset);
	}
	
	/**
	 * 根据实例条件检索配置项数据
	 * 
	 * @param inst
	 *            实例条件
	 * @param page
	 *            分页信息的封装类
	 * @return 配置项列表
	 */
	public List<Instance> queryInstance(Instance inst, PageInfoWrapper page) {
		// Non-exact matching; use the three-argument overload for exact equality.
		return instanceDao.selectInstance(inst, page, false);
	}

	/**
	 * 根据实例条件检索配置项数据
	 * 
	 * @param inst
	 *            实例条件
	 * @param page
	 *            分页信息的封装类
	 * @param exactEqual
	 *            是否精确判断等号
	 * @return 配置项列表
	 */
	public List<Instance> queryInstance(Instance inst, PageInfoWrapper page,
			boolean exactEqual) {
		return instanceDao.selectInstance(inst, page, exactEqual);
	}

	public Map<String, Integer> queryInstanceCountByType(Templet templet,
			String attrCode) {
		return instanceDao.queryInstanceCountByType(templet, attrCode);
	}

	/**
	 * 按分组类型统计指定模板下的配置项个数(按指定查询查)
	 * 
	 * @param templetCode
	 *            模板编码
	 * @param groupType
	 *            分组类型编码
	 * @param isReal
	 *            是否是有效配置项
	 * @param cond
	 *            查询条件
	 * @return KEY(分组编码)，VALUE(配置项个数)
	 */
	public Map<String, Integer> queryInstanceCountByTypeAndQuery(
			String templetCode, String groupType, boolean isReal,
			SearchCondition cond) {
		
		// Combines the SQL built from cond with cond's own extra SQL and stores the result on the
		// loaded templet, which the DAO then reads. For example, built "a=1" and extra "b=2" give
		// "a=1 and b=2". An empty built part gives "b=2" alone, and no extra SQL leaves the built
		// part as is. templetCode must resolve and cond must be non-null.
		Templet t = templetFacade.loadTempletByCode(templetCode);
		
		String querySql = instanceLogic.makeQuerySql(t
				, cond);
		
		if ((cond.getExtQureySql() != null)
				&& (!"".equals(cond.getExtQureySql()))){
			if(querySql!=null&&!"".equals(querySql)){
				t.setExtQuerySql(querySql+" and "+cond.getExtQureySql());
			}else {
				t.setExtQuerySql(cond.getExtQureySql());
			}
		} else {
			t.setExtQuerySql(querySql);
		}
		
		return instanceDao.queryInstanceCountByTypeAndQuery(t,
				groupType, isReal);
	}

	/**
	 * 删除一个配置项目
	 * 
	 * @param instId
	 *            配置项id
	 * @param applyNow
	 *            操作状态是否立即生效
	 * @return boolean 操作结果
	 */
	public boolean deleteInstance(String instId, boolean applyNow)
			 {
		// Only versionTracable is taken from the loaded temporary record's policy.
		Instance inst = ThreadLocalInstanceHelper.loadRealInstanceInThreadLocal(instId);
		return deleteInstance(instId, applyNow, isVersionTracable(inst));
	}

	/**
	 * Booleans become 1 or 0 for the logic layer.
	 */
	public boolean deleteInstance(String instId, boolean applyNow, boolean versionTracable ) {
		return stableCiLogic.deleteInstance(instId, applyNow ? 1 : 0, versionTracable ? 1 : 0);
	}

	/**
	 * 创建一个配置项
	 * 
	 * @param inst
	 *            配置项
	 * @param applyNow
	 *            操作状态是否立即生效
	 * @return Instance 配置项
	 */
	public Instance insertInstance(Instance inst, boolean applyNow, boolean versionTracable) {
		return stableCiLogic.insertInstance(inst, applyNow, versionTracable);
	}

	/**
	 * 更新配置项
	 * 
	 * @param inst
	 *            配置项
	 * @param applyNow
	 *            操作状态是否立即生效
	 * @return boolean 操作结果
	 */
	public boolean updateInstance(Instance inst, boolean applyNow) {
		// The version flag is left at -1 here, while the three-argument overload sends 1 or 0.
		return stableCiLogic.updateInstance(inst, applyNow ? 1 : 0, -1);
	}

	public boolean updateInstance(Instance inst, boolean applyNow, boolean versionTracable) {
		return stableCiLogic.updateInstance(inst, applyNow ? 1 : 0, versionTracable ? 1 : 0);
	}

	/**
	 * 根据路径查询列表
	 * type1~type2~type3 多个属性路径
	 * type1~type2~type3 #扩展属性(比如规则里面的最大值、最小值等)~type4 查询带有规则过滤的属性项 
	 * 
	 * @param objId        源CIID
	 * 
	 * @param attrItemCodePaths         属性路径
	 * @return 所有目标值的集合
	 */
	public Map<Instance, Map<String, AttributeValue>> queryRelateAttrsByObjectId(
			String objId, String[] attrItemCodePaths) {
		// Path syntax is parsed by InstanceLogic.dealRelationPath; this method only forwards.
		return instanceLogic.dealRelationPath(objId, attrItemCodePaths);
	}

	/**
	 * 插入一个程序-CI关联关系
	 * @param relate
	 * @return
	 */
	public ProcCIRelate insertProcRelate(ProcCIRelate relate) {
		return procCIRelateDao.insertRelate(relate);
	}

	/**
	 * 查询一个程序-CI关联关系
	 * @param relate
	 * @return
	 */
	public List<ProcCIRelate> queryProcRelate(ProcCIRelate relate) {
		return procCIRelateDao.queryRelate(relate);
	}

	/**
	 * A null flag defaults to "A"; history is read from the bean trace facade under the "CoreDB"
	 * name.
	 */
	public List<TracedResult> queryInstanceTraceHistory(String id, String flag) {
		if (flag == null)
			flag = "A";
		return getBTF().getTracedHistory("CoreDB",
				id, flag);
	}

	public boolean deleteProcRelate(ProcCIRelate relate) {
		return procCIRelateDao.deleteRelate(relate);
	}

	/**
	 * 按自定义条件加载配置项列表
	 * 
	 * @param templetId
	 *            模板id
	 * @param cond
	 *            自定义条件
	 * @param page
	 *            分页信息
	 * @return 满足条件的配置项列表
	 */
	public List<Instance> queryInstance(String templetId,
			Map<String, Object> cond, PageInfoWrapper page) {
		// Returns null when neither a templet nor conditions are given, when the templet id is
		// unknown, or, without a templet, when setupInstance applied no condition. Matching is
		// always exact.
		if (StringUtils.isEmpty(templetId)
				&& (cond == null || cond.size() == 0))
			return null;
		Instance inst_cond = null;
		if (StringUtils.isNotEmpty(templetId)) {
			Templet tpl = templetFacade.loadTemplet(templetId);
			if (tpl == null)
				return null;
			inst_cond = tpl.createInstance();
			InstanceLogicHelper.setupInstance(inst_cond, cond, false);
		} else {
			inst_cond = new InstanceBean();
			boolean setted = InstanceLogicHelper
					.setupInstance(inst_cond, cond, false);
			if (!setted)
				return null;
		}
		return instanceDao.selectInstance(inst_cond, page,
				true);
	}

	/**
	 * 按条件查询配置项个数
	 * 
	 * @param templetId
	 *            模板id
	 * @param cond
	 *            查询条件
	 * @return 满足条件的配置项个数
	 */
	public int queryInstanceCount(String templetId, Map<String, Object> cond) {
		// Requests a one-row page only to read the total from the paged result. For example, 25
		// matches give a one-item list whose getRecordsCount is 25. The cast relies on the DAO
		// returning a PagedList when a page is given.
		List<Instance> l = queryInstance(templetId, cond,
				new PageInfoWrapper(0, 1));
		if (l == null || l.size() == 0)
			return 0;
		return ((PagedList) l).getRecordsCount();
	}

	/**
	 * 保存CI相关信息,当ci不存在时，新增ci返回新内码;如果ci存在，则直接更新,并返回ci内码
	 * 
	 * @param inst
	 *            CI的实例
	 * @param relationships
	 *            接CI关系的数据结构体
	 * @param instSrc
	 *            接CI来源的数据结构体
	 * @return 返回操作状态标识以及内码
	 *         InstanceOperResult
	 */
	public InstanceOperResult saveInstance(Instance inst,
			Relationship[] relationships, InstanceSource instSrc) {
		// -1/-1 lets saveInstance decide: with apply=-1 it audits only newly created items whose
		// policy audits immediately.
		return saveInstance(inst, relationships, instSrc, -1, -1, null);
	}

	/**
	 * Inserts the temporary record first so inst has its generated id. Only then, and only when
	 * the source table exists, is the source row written with that id.
	 */
	private String insertRealInstance(Instance inst, InstanceSource instSrc) {
		realTimeCiLogic.insertRealInstance(inst);
		if (instanceSourceDao.hasObjSourceTbl()) {
			instSrc.setInstanceId(inst.getId());
			instanceSourceDao.insertObjectSource(instSrc);
		}
		return inst.getId();
	}

	/**
	 * Updates the temporary record and then upserts the source row: an existing row for this
	 * instance and source has its time updated, otherwise a new row is inserted.
	 */
	private void updateRealInstance(Instance inst, InstanceSource instSrc) {
		realTimeCiLogic.updateRealInstance(inst);
		if (instanceSourceDao.hasObjSourceTbl()) {
			instSrc.setInstanceId(inst.getId());
			int count = instanceSourceDao.countObjectSource(instSrc);
			if (count > 0) {
				instanceSourceDao.updateTime(instSrc);
			} else {
				instanceSourceDao.insertObjectSource(instSrc);
			}
		}
	}

	/**
	 * 删除配置项来源，如果当前无其他来源，则将配置项删除
	 * 
	 * @param source
	 *            来源信息,来源系统和ciid不能为空
	 * @return CI操作状态和CIID
	 */
	public InstanceOperResult removeInstanceSource(InstanceSource source) {
		// Without a source table the item is deleted outright, without applying, and reported as
		// deleted. Otherwise, a source not on record gives TYPE_NONE. If this source is the item's
		// only one, the item is deleted before its source row. For example, with sources A and B,
		// removing A keeps the item and deletes only A's row.
		ThreadLocalInstance.clear();
		if (!instanceSourceDao.hasObjSourceTbl()) {
			this.deleteInstance(source.getInstanceId(), false);
			return new InstanceOperResult(InstanceOperResult.TYPE_DELETED,
					source.getInstanceId());
		}
		if (source == null || source.getInstanceId() == null
				|| source.getSrcSys() == null) {
			throw new IllegalArgumentException("来源信息都不允许为空！");
		}
		// 无此来源
		if (instanceSourceDao.countObjectSource(source) == 0)
			return new InstanceOperResult(InstanceOperResult.TYPE_NONE, source.getInstanceId());
		// A filter holding only the instance id counts every source of the item, not just the one
		// being removed.
		InstanceSource cond = new InstanceSource(null, null);
		cond.setInstanceId(source.getInstanceId());
		int sourceCount = instanceSourceDao.countObjectSource(cond);
		// 来源个数为1，直接删除CI
		if (sourceCount == 1)
			this.deleteInstance(source.getInstanceId(), false);
		instanceSourceDao.deleteObjectSource(source);
		return new InstanceOperResult(
				sourceCount > 0 ? InstanceOperResult.TYPE_DELETED
						: InstanceOperResult.TYPE_NONE, source.getInstanceId());
	}

	/**
	 * 查询CI对应的来源信息，可根据来源信息中的字段进行动态查询 cond表示查询条件，没有采用分页
	 * 
	 * @param cond
	 *            CI查询条件
	 * @return 返回CI对应的来源信息列表
	 */
	public List<InstanceSource> selectInstanceSource(InstanceSource cond) {
		return instanceSourceDao.selectObjectSource(cond);
	}

	public InstanceOperResult saveInstance(Instance inst,
			Relationship[] relationships, InstanceSource instSrc, boolean apply, String txFlag) {
		// apply maps to 1 or 0, while the version flag stays at -1.
		return saveInstance(inst, relationships, instSrc, apply ? 1 : 0, -1, txFlag);
	}
	
	public InstanceOperResult saveInstance(Instance inst,
			Relationship[] relationships, InstanceSource instSrc, boolean apply, boolean isVersionTracable, String txFlag) {
		return saveInstance(inst, relationships, instSrc, apply ? 1 : 0, isVersionTracable ? 1 : 0, txFlag);
	}
	/**
	 *  按关系和关键字查询已存在的临时配置项
	 * @param cond
	 * @return
	 */
	public Instance queryRealInstance(Instance cond,
			Relationship[] relationships,Keys keys) {
		return instanceDao.loadRealInstance(cond,relationships,keys);
	}
	
	/**
	 * 保存CI相关信息,当ci不存在时，新增ci返回新内码;如果ci存在，则直接更新,并返回ci内码
	 * 
	 * （老的CIID不传值的情况下）当CI比对时，如果已存在CI与新增CI的CI类不一样,这个时候需要判断，
	 * 首先新CI与旧的CI在同一个类树上，然后判断新CI的源系统中控制CI类树上的类不能修改旧CI,
	 * 如果旧CI的CI在旧CI源系统控制类树上的类加上新CI类不一致比较的属性则属性值不能修改
	 * 
	 * @param inst
	 *            CI的实例
	 * @param relationships
	 *            接CI关系的数据结构体
	 * @param instSrc
	 *            接CI来源的数据结构体
	 * @param apply
	 *            是否应用
	 * @param isVersionTracable
	 *            应用时，是否重置历史版本标记
	 * @return 返回操作状态标识以及内码
	 *         InstanceOperResult
	 */
	public InstanceOperResult saveInstance(Instance inst,
			Relationship[] relationships, InstanceSource instSrc, int apply, int isVersionTracable, String txFlag) {
		// 服务线程复用，清除上次调用在线程中缓存的实例
		ThreadLocalInstance.clear();
		// Clears the thread-local cache before starting (see the comment above). The change type
		// is tracked here but is not passed to anything in this method.
		ObjectChangedType instChangeType = ObjectChangedType.CREATED;
		String templetCode = inst.getTempletCode();
		String srcSys = instSrc.getSrcSys();
		// The source-system control rule for this templet and system is checked before anything is
		// read or written; a rule that disallows access aborts with EnvironmentException.
		Control control = RuleMgr.getInstance().getSourceControl(templetCode,
				srcSys);
		// 源系统对该类对象进行增删改操作控制
		if(control!=null && !control.isAllow()){
				throw new EnvironmentException(
						String.format("CI保存失败，不允许系统[%s]修改[%s]类及其所有子类CI",
								srcSys, templetCode));
		}
		// Matching an existing record needs unique keys for the templet or its parents, so saving
		// fails without them.
		Keys keys = RuleMgr.getInstance().getTempletKeys(templetCode);
		if(keys==null){
			throw new EnvironmentException(
					String.format("CI保存失败，未为[%s]及其父类定义唯一关键字，无法同步", templetCode));
		}
		// Looks up an existing temporary record by key attributes and relationships; a null result
		// means the save will insert.
		Instance existsInst = instanceDao.loadRealInstance(inst,relationships,keys);
		String existsTempletCode;
		if(existsInst!=null){
			existsTempletCode = existsInst.getTemplet().getCode();
		}else{
			existsTempletCode = templetCode;
		}
		// 资源已经被变更类型为目标类型，将以目标类型为更新规则（需要对目标类型权限判断）
		if(!existsTempletCode.equals(templetCode)){
			if(logger.isDebugEnabled())
				logger.debug(String.format("资源[%s]已经被变更类型为[%s]，将以目标类型为更新规则", inst, existsInst));
			control = RuleMgr.getInstance().getSourceControl(existsTempletCode,
					srcSys);
		}

		// When the templets match, this repeats the first check on the same rule; otherwise it
		// applies the existing templet's rule.
		if(control!=null && !control.isAllow()){
				throw new EnvironmentException(
						String.format("CI保存失败，不允许系统[%s]删除[%s]类及其所有子类CI",
								srcSys, existsTempletCode));
		}
		// Auto-fill sets defaults only for attributes that are missing or null, so values sent by
		// the source are never overwritten. The attribute definition is taken from inst's own
		// templet.
		AutoFill autoFill = RuleMgr.getInstance().getSourceAutoFill(
				existsTempletCode, srcSys);
		if (autoFill != null) {
			for (AutoFillItem item : autoFill.getItems()) {
				AttributeValue av = inst.getAttributeValue(item.getCode());
				if (av == null || av.getValue() == null) // 未传来值
					inst.setAttributeValue(item.getCode(), new AttributeValue(
							inst.getTemplet().getAttribute(item.getCode()),
							item.getValue()));
			}
		}
		// When a control rule exists, attributes it does not include are dropped. They are
		// collected first and removed afterwards so the attribute list is not changed while it is
		// iterated.
		if (control != null) {
			List<AttributeValue> remove = new ArrayList<AttributeValue>();
			for (AttributeValue av : inst.getAttributeValues()) {
				if (!control.isAttrIncluded(av.getAttribute().getCode()))
					remove.add(av);
			}
			for (AttributeValue av : remove) {
				inst.removeAttributeValue(av.getAttribute().getCode());
			}
		}

		InstanceOperResult result;
		// New record: insert it, write the source row and report TYPE_INSERTED with the generated
		// id.
		if (existsInst == null) {
			instChangeType = ObjectChangedType.CREATED;
			inst.setId(insertRealInstance(inst, instSrc));
			result = new InstanceOperResult(InstanceOperResult.TYPE_INSERTED, inst
					.getId());
		} else {
			// 合并的类型不一致时，以原有记录为准
			if (!templetCode.equals(existsTempletCode)) {
				inst.setTemplet(existsInst.getTemplet());
				List<AttributeValue> remove = new ArrayList<AttributeValue>();
				for (AttributeValue av : inst.getAttributeValues()) {
					if (existsInst.getTemplet().getAttribute(
							av.getAttribute().getCode()) == null)
						remove.add(av);
				}
				inst.getAttributeValues().removeAll(remove);
			}
			instChangeType = ObjectChangedType.UPDATED;
			// Reuses the existing id so the update and the source upsert target the matched
			// record.
			inst.setId(existsInst.getId());
			updateRealInstance(inst, instSrc);
			result = new InstanceOperResult(InstanceOperResult.TYPE_UPDATED, inst
					.getId());
		}
		// && binds before ||, so apply=1 always audits, apply=0 never does, and apply=-1 audits
		// only a newly inserted item whose policy audits immediately. The record is reloaded so
		// the audit works on the stored temporary state.
		if (apply == 1 || apply==-1 && existsInst == null && isApplyNow(inst)) {
			applyInstance(loadRealInstance(inst.getId()));
		}

		return result;
	}

	/**
	 * 按类变更检查配置项是否可以被变更类型
	 * 
	 * @param instanceId
	 *            配置项id
	 * @param targetTempletId
	 *            将要被变更的模板id
	 */
	public int isTransfer(String instanceId, String targetTempletId) {
		return instanceLogic.isTransfer(instanceId, targetTempletId);
	}

	/**
	 * 按类变更将配置项变更为指定的配置项类型
	 * 
	 * @param targetInstance
	 *            变更类型时的配置项实例
	 */
	public boolean transfer(Instance targetInstance) {
		return transfer(targetInstance, isApplyNow(targetInstance), isVersionTracable(targetInstance));
	}
	/**
	 * 按类变更将配置项变更为指定的配置项类型
	 * 
	 * @param targetInstance
	 *            变更类型时的配置项实例
	 */
	public boolean transfer(Instance targetInstance, boolean applyNow, boolean versionTracable) {
		// Returns false with a warning, and transfers nothing, when the instance or its id is
		// missing.
		if (targetInstance == null
				|| StringUtil.isNullOrBlank(targetInstance.getId())) {
			logger.warn("配置项类型变更时，配置项或配置项id不能为空！");
			return false;
		}
		// The transfer is recorded on the temporary side first; with applyNow, the reloaded
		// temporary record is then audited with the given version flag.
		realTimeCiLogic.transferInstance(targetInstance, applyNow, versionTracable);
		if (applyNow)
			stableCiLogic.applyInstance(instanceDao
					.loadRealInstanceById(targetInstance.getId()), null, versionTracable);
		return true;
	}

	/**
	 * 多条件查询。
	 * 当forceEqual为true时，所有的条件将进行精确等于操作。
	 * 
	 * @param condition
	 *            查询条件
	 * @param pageInfo
	 *            分页信息
	 * @param forceEqual
	 *            是否为精确等于
	 * @return 查询结果
	 */
	public List<Instance> selectRealInstance(Instance condition,
			PageInfoWrapper pageInfo, boolean forceEqual) {
		return instanceDao.selectRealInstance(condition, pageInfo, forceEqual);
	}

	/**
	 * 审核实例，real必须为已经由saveInstance()生成的临时CI实例
	 * 
	 * @param real
	 *            已生成的临时CI实例{@link #selectRealInstance(Instance, PageInfoWrapper, boolean)}
	 * @return 级联审核的配置项数目和审核成功数目
	 */
	public int[] applyInstance(Instance real) {
		// Counters are reset first so the result covers only this audit and its cascade. Items in
		// MODIFY status take the four-argument path with -1; all others use the version flag from
		// their policy. For example, an audit that cascades to 3 items, 2 of them successful,
		// returns {3, 2}.
		CascadeCiCounter.reset();
		if(!InstanceChangeStatus.MODIFY.getCode().equals(real.getStatus())){
			stableCiLogic.applyInstance(real, null, isVersionTracable(real));
		}else{
			stableCiLogic.applyInstance(real,null,-1,null);
		}
		int[] cascadeAuditResult = new int[2];
		cascadeAuditResult[0] = CascadeCiCounter.getCount();
		cascadeAuditResult[1] = CascadeCiCounter.getAuditSuccessCount();
		return cascadeAuditResult;
	}

	/**
	 * Same counting as applyInstance(Instance), but the caller sets the version flag and the
	 * status is not checked.
	 */
	public int[] applyInstance(Instance real, boolean versionTracable) {
		CascadeCiCounter.reset();
		stableCiLogic.applyInstance(real, null, versionTracable);
		int[] cascadeAuditResult = new int[2];
		cascadeAuditResult[0] = CascadeCiCounter.getCount();
		cascadeAuditResult[1] = CascadeCiCounter.getAuditSuccessCount();
		return cascadeAuditResult;
	}

	/**
	 * Also clears the thread-local cache, then passes the cascade type and the raw version flag
	 * through.
	 */
	public int[] applyInstance(Instance real, String cascadeAuditType, int versionTracable) {
		// 服务线程复用，清除上次调用在线程中缓存的实例
		ThreadLocalInstance.clear();
		CascadeCiCounter.reset();
		stableCiLogic.applyInstance(real, cascadeAuditType, versionTracable, null);
		int[] cascadeAuditResult = new int[2];
		cascadeAuditResult[0] = CascadeCiCounter.getCount();
		cascadeAuditResult[1] = CascadeCiCounter.getAuditSuccessCount();
		return cascadeAuditResult;
	}
	
	/**
	 * 多条件查询变更过的临时配置项。
	 * 当forceEqual为true时，所有的条件将进行精确等于操作。
	 * 
	 * @param condition
	 *            查询条件
	 * @param pageInfo
	 *            分页信息
	 * @param forceEqual
	 *            是否为精确等于
	 * @return 查询结果
	 */
	public List<Instance> selectChangedRealInstance(Instance condition,
			PageInfoWrapper pageInfo, boolean forceEqual) {
		return instanceDao.selectChangedRealInstance(condition, pageInfo, forceEqual);
	}

	/**
	 * 删除临时配置项，清理临时表中的对应配置项数据
	 * 
	 * @param real
	 */
	public void deleteRealInstance(Instance real) {
		// 服务线程复用，清除上次调用在线程中缓存的实例
		ThreadLocalInstance.clear();
		// Nothing happens without a record or without a status, since the status decides how the
		// pending change is undone.
		if (real == null || real.getStatus() == null)
			return;
		// Merge statuses: for MERGE_DELETE the merge record is found by source id, for any other
		// merge status by the latest merge that targets this id.
		if(real.getStatus().startsWith("merge")) {
			InstanceMergeInfo mergeInfo = null;
			if(InstanceChangeStatus.MERGE_DELETE.getCode().equals(real.getStatus())) {
				mergeInfo = instanceDao.getInstMergeInfoBySrcId(real.getId());
			}else {
				mergeInfo = instanceDao.getLastInstMergeInfoByTgtId(real.getId());
			}
			
			// With no merge record, it falls back to the plain path. If there is no audited copy,
			// the temporary record is deleted; otherwise the audited copy is written back over it
			// and the status is reset.
			if(mergeInfo==null) {
				logger.warn(new StringBuilder("根据配置项id：").append(real.getId()).append("加载不到配置项合并记录，可能已经删除。").toString());
				Instance inst = ThreadLocalInstanceHelper.loadInstanceInThreadLocal(real.getId());
				if (inst == null) {
					realTimeCiLogic.deleteRealInstanceFromDB(real);
				}else {
					realTimeCiLogic.updateRealInstance2DB(inst, true);
					instanceDao.updateInstanceStatus(real.getId(), 3, 3, InstanceApplyStatus.APPLY.getCode(), InstanceChangeStatus.APPLY.getCode());
				}
				return;
			}
			
			//将合并源配置项和目标配置项状态置为已审核
			instanceDao.updateInstanceStatus(mergeInfo.getSrcInstId(), 3, 3, InstanceApplyStatus.APPLY.getCode(), InstanceChangeStatus.APPLY.getCode());
			Instance inst = ThreadLocalInstanceHelper.loadInstanceInThreadLocal(mergeInfo.getTgtInstId());
			if(inst!=null) {
				realTimeCiLogic.updateRealInstance2DB(inst, true);
			}
			instanceDao.updateInstanceStatus(mergeInfo.getTgtInstId(), 3, 3, InstanceApplyStatus.APPLY.getCode(), InstanceChangeStatus.APPLY.getCode());
			
			//删除合并信息
			instanceDao.deleteInstanceMergeInfo(mergeInfo.getSrcInstId());
			
			//更新合并记录状态
			instanceDao.updateInstanceMergeInfo_a2r(mergeInfo.getMergeId());
			instanceDao.updateAttributeValueMergeStatus(mergeInfo.getMergeId(), "apply");
		}else {
			// A pure relationship change is undone by discarding the pending relations alone; the
			// record's own data is left as is.
			if (InstanceChangeStatus.RELATIONSHIP_CHANGE.getCode().equals(real.getStatus())) {
				discardRelationChange(real);
				instanceDao.updateInstanceStatus(real.getId(), 3, 3, InstanceApplyStatus.APPLY.getCode(), InstanceChangeStatus.APPLY.getCode());
				return;
			}
			// No audited copy means the item was new, so the temporary record is deleted. For
			// TRANSFER, the temporary record is deleted and re-inserted from the audited copy. For
			// other statuses, the audited copy is written back. The status is then reset.
			Instance inst = ThreadLocalInstanceHelper.loadInstanceInThreadLocal(real.getId());
			if (inst == null) {
				realTimeCiLogic.deleteRealInstanceFromDB(real);
			} else {
				if (InstanceChangeStatus.TRANSFER.getCode().equals(real.getStatus())) {
					realTimeCiLogic.deletRealRecord(real);
					realTimeCiLogic.insertRealRecord(inst);
					instanceDao.updateRealInstance(inst, Collections.EMPTY_LIST);
				} else
					realTimeCiLogic.updateRealInstance2DB(inst, true);
				instanceDao.updateInstanceStatus(real.getId(), 3, 3, InstanceApplyStatus.APPLY.getCode(), InstanceChangeStatus.APPLY.getCode());
			}
		}
		// Reached by the merge and plain paths (not the early returns), so pending relations that
		// start from this item are discarded too.
		discardRelationChange(real);
	}

	/**
	 * Finds every relation in the "Relationship" templet tree that has this item as source. Each
	 * not-yet-applied one is loaded with full values and passed back to deleteRealInstance, which
	 * in turn discards that relation's own outgoing pending relations.
	 */
	private void discardRelationChange(Instance real) {
		Templet rootRelationTpl = CoreDBFactory.getInstance()
				.getTempletFacade().loadTempletByCode(
						"Relationship");

		List<Instance> instList = stableCiLogic.getAllRelations(real,
				rootRelationTpl, "asSrc");
		for (Instance relation : instList) {
			if (InstanceApplyStatus.NOTAPPLY.getCode() == (relation
					.getApplyStatus())) {
				relation = stableCiLogic.getFullValueInstance(relation,
						rootRelationTpl, true);
				deleteRealInstance(relation);
			}
		}
	}

	/**
	 * The extra query SQL is the cache key, and a miss is computed by InstanceCountFactory on the
	 * not-audited side; a null Element gives null.
	 */
	public Map<String, Integer> queryInstancesCountOfNotAudited(String extQuerySql) {
		Element result = getRealInstanceCountCache().get(extQuerySql);
		return (Map<String, Integer>) (result == null ? null : result.getValue());
	}

	/**
	 * Same as the not-audited lookup, but against the audited count cache.
	 */
	public Map<String, Integer> queryInstancesCountOfAudited(String extQuerySql) {
		Element result = getInstanceCountCache().get(extQuerySql);
		return (Map<String, Integer>) (result == null ? null : result.getValue());
	}

	/**
	 * 根据配置项唯一标识判断配置项是否需要级联审核
	 * 
	 * @param instanceId
	 * @return
	 */
	public boolean checkNeedCascadeAuditOrNot(String instanceId) {
		return instanceDao.checkNeedCascadeAuditOrNot(instanceId);
	}

	/**
	 * 根据配置项唯一标识和影响类型查询级联审核的配置项唯一标识集合
	 * 
	 * @param instanceId
	 * @return
	 */
	public List<String> queryAffectedCiIdByImpactType(String instanceId,
			ImpactType impactType) {
		return instanceDao
				.selectAffectedCiIdByImpactType(instanceId, impactType);
	}

	/**
	 * 查询新增配置项的被影响配置项ID或Identifier（Root）名称（包括递归影响对象）
	 * 
	 * @param instanceId
	 * @return
	 */
	public List<String> selectCascadeCiIdentifiersOfnew(String instanceId) {
		// Clears the cascade-audit state held by InstanceLogicHelper before the recursive search
		// and passes the same id as both arguments.
		InstanceLogicHelper.clearCascadeAuditInstance();
		return instanceLogic.selectCascadeCiIdentifiersOfnew(instanceId, instanceId);
	}

	/**
	 * 查询删除配置项的被影响配置项ID（包括递归影响对象）
	 * 
	 * @param instanceId
	 * @return
	 */
	private List<String> selectCascadeCiIdsOfDelete(String instanceId) {
		// Same reset-then-search pattern, used for items whose pending change is a delete.
		InstanceLogicHelper.clearCascadeAuditInstance();
		return instanceLogic.selectCascadeCiIdsOfDelete(instanceId, instanceId);
	}

	/**
	 * 根据临时配置项查询被影响的配置项集合
	 */
	public List<Instance> getApplyCascadeCis(String instanceId) {
		// A blank id or an unknown temporary record gives an empty list. A pending delete is
		// expanded by cascade ids, anything else by cascade identifiers. Each hit is loaded from
		// the temporary records, and ids that no longer resolve are skipped.
		if (StringUtil.isNullOrBlank(instanceId)) {
			logger.warn("调用参数不正确，配置项id不能为空！");
			return Collections.emptyList();
		}
		Instance cond = new InstanceBean();
		cond.setId(instanceId);
		Instance inst = instanceDao.getRealInstance(cond);
		if (inst == null) {
			return Collections.emptyList();
		}
		boolean deleteStatu = InstanceChangeStatus.DELETE.getCode().equals(inst
				.getStatus());
		List<Instance> instList = new ArrayList<Instance>();
		if (deleteStatu) {
			List<String> idsOfCascadeDelete = selectCascadeCiIdsOfDelete(instanceId);
			for (String ciid : idsOfCascadeDelete) {
				Instance temp = loadRealInstance(ciid);
				if (temp != null)
					instList.add(temp);
			}
			return instList;
		} else {
			List<String> identifiers = this
					.selectCascadeCiIdentifiersOfnew(instanceId);
			for (String identifier : identifiers) {
				Instance temp = this.loadRealInstanceByIdentifier(identifier);
				if (temp != null)
					instList.add(temp);
			}
			return instList;
		}
	}

	public void updateDisplayNameReset(String clzId) {
		// Delegates with manualDisplayNameReset=false.
		instanceLogic.updateDisplayNameReset(clzId, false);
	}

	public void updateDisplayNameReset(String clzId,boolean manualDisplayNameReset) {
		instanceLogic.updateDisplayNameReset(clzId, manualDisplayNameReset);
	}

	/**
	 * The policy is used without a null check, so every templet code passed here must have an
	 * audit policy.
	 */
	private boolean isApplyNow(Instance inst){
		AuditPolicy policy = RuleMgr.getInstance().getAuditPolicy(inst.getTempletCode());
		return policy.isAuditNow();
	}
	
	private boolean isVersionTracable(Instance inst){
		AuditPolicy policy = RuleMgr.getInstance().getAuditPolicy(inst.getTempletCode());
		return policy.isVersionTraceable();
	}
	
	/**
	 * Loads the templet by id first to get the code the policy is keyed on, so the templet must
	 * exist.
	 */
	private boolean isVersionTracable(String templetId){
		Templet t = templetFacade.loadTemplet(templetId);
		AuditPolicy policy = RuleMgr.getInstance().getAuditPolicy(t.getCode());
		return policy.isVersionTraceable();
	}
	
	public String getInstanceTempletId(String instanceId) {
		return instanceDao.getInstanceTempletId(instanceId);
	}
	
	public String getInstanceTempletCode(String instanceId) {
		return instanceDao.getInstanceTempletCode(instanceId);
	}

	@Override
	public boolean updateInstanceApplyStatus(String instanceId, int applyStatus) {
		// Passes the fixed 3, 3 arguments used elsewhere in this class with the given apply status
		// and a null change status.
		return instanceDao.updateInstanceStatus(instanceId, 3, 3, applyStatus, null);
	}

	@Override
	public void merge(String srcId, String tgtId, List<AttributeValue> valueList) {
		// Blank ids or a merge of an item with itself only log a warning and return. The
		// thread-local cache is cleared only when the merge goes ahead.
		if(StringUtil.isNullOrBlank(srcId) || StringUtil.isNullOrBlank(tgtId)) {		
			logger.warn("合并失败！合并源配置项id、合并目标配置项、合并目标配置项id不能为空！");
			return;
		}
		if(srcId.equals(tgtId)) {
			logger.warn("合并失败！合并源配置项和目标配置项id相同，是同一配置项！");
			return;
		}
		ThreadLocalInstance.clear();
		realTimeCiLogic.mergeInstance(srcId, tgtId, valueList);
	}

	@Override
	public String getInstanceMergeId(String srcId) {
		return instanceDao.getInstanceMergeId(srcId);
	}

	public List<Instance> queryInstance(
			String templetCode,
			SearchCondition cond,int pageIndex,int pageSize){
		// -1 stands for "no known record count"; the last argument selects the audited side.
		return instanceLogic.queryInstance(templetCode, cond, pageIndex, pageSize,-1,false);
	}
	
	public List<Instance> queryInstance(
			String templetCode,
			SearchCondition cond,int pageIndex,int pageSize,int recordCount){
		return instanceLogic.queryInstance(templetCode, cond, pageIndex, pageSize,recordCount,false);
	}

	public List<Instance> queryRealInstance(String templetCode,
			SearchCondition cond, int pageIndex, int pageSize) {
		// The same paged query, but against the temporary records.
		return instanceLogic.queryInstance(templetCode, cond, pageIndex, pageSize,-1,true);
	}

	public List<Instance> queryRealInstance(String templetCode,
			SearchCondition cond, int pageIndex, int pageSize, int recordCount) {
		return instanceLogic.queryInstance(templetCode, cond, pageIndex, pageSize,recordCount,true);
	}

	public void checkInstanceById(String instId) {
		// Converts a missing item into ObjectNotFoundException instead of returning a flag.
		if (!this.instanceDao.isInstanceExists(instId))
			throw ObjectNotFoundException.createInstanceNotFound(instId);

	}

	public String getRelationshipDestDisplayName(String rtTypeCode, String srcId){
		return instanceDao.getRelationshipDestDisplayName(rtTypeCode, srcId);
	}

	public String getInstanceDisplayName(String instanceId) {
		return instanceDao.getInstanceDisplayName(instanceId);
	}

	public InstKey[] getInstanceTempletId(int[] instanceIds) {
		// Batch form of getInstanceTempletId that takes numeric ids and returns the DAO's InstKey
		// pairs.
		return instanceDao.getInstanceTempletId(instanceIds);
	}

}
