/*
 * Answers path expressions such as "a/b/grp.cpu" by resolving the part before the last '/' into
 * instance ids through the configuration database, then reading performance or state values for
 * each id from the performance data service. When the indicator code carries no group prefix, the
 * group is found by walking the indicator groups of the first instance's template through the
 * caching model client. The map variants call the single-path methods once per path. The remaining
 * methods forward to the performance data service unchanged, and getDefault builds one shared
 * instance from the default clients of both databases.
 */
package com.callaria.pmdb.api.client;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.error.ExprInvalidException;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBDataService;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.pmdb.api.data.AlertNode;
import com.callaria.pmdb.api.data.PerfIndicator;
import com.callaria.pmdb.api.data.PerfIndicatorGroup;
import com.callaria.pmdb.api.data.StateIndicator;
import com.callaria.pmdb.api.data.StateIndicatorHistory;
import com.callaria.pmdb.api.data.TimeRange;
import com.callaria.pmdb.api.error.ObjectNotFoundException;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.service.PMDBDataService;
import com.callaria.pmdb.api.service.PMDBModelService;
import com.callaria.pmdb.api.service.PMDBServiceFactory;
import com.callaria.coredb.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * PMDB数据服务客户端
 */
public class PMDBDataClient implements PMDBDataService {
	/**
	 * Used only to turn the first matched instance's template code into a template, whose id
	 * selects the indicator groups to search.
	 */
	private CMDBModelService cmdbModelService;
	/**
	 * Resolves the path part of an expression into instance ids, and loads the instance whose
	 * template drives the group search.
	 */
	private CMDBDataService cmdbDataService;
	/**
	 * Receives the actual reads and writes; this client adds path parsing in front of it and
	 * forwards the other calls as they are.
	 */
	private PMDBDataService pmdbDataService;
	/**
	 * Caches template-to-group and group-to-indicator lookups; it is shared with other holders
	 * under the first constructor and private to this client under the second.
	 */
	private PMDBModelClient pmdbModelCacheClient;
	/**
	 * Lazily created by getDefault() with double-checked locking; the field is volatile, so the
	 * check outside the lock sees the wired services once the reference is seen.
	 */
	private static volatile PMDBDataClient instance;

	/**
	 * 获得默认PMDB数据服务客户端
	 * 
	 * @return 默认PMDB服务客户端
	 */
	public static PMDBDataClient getDefault() {
		if (instance == null)
			synchronized (PMDBDataClient.class) {
				if (instance == null) {
					// The model client comes from PMDBModelClient.getDefault, so the default data
					// client and the default model client fill one set of caches.
					instance = new PMDBDataClient(CMDBDataClient.getDefault(),
							CMDBModelClient.getDefault(), PMDBServiceFactory.getDefault().getDataService(),
							PMDBModelClient.getDefault());
				}
			}
		return instance;
	}

	/**
	 * 创建PMDB数据服务客户端
	 * 
	 * @param cmdbDataService      配置库数据服务实例
	 * @param cmdbModelService     配置库模型服务实例
	 * @param pmdbDataService      性能库数据服务实例
	 * @param pmdbModelCacheClient 性能库模型缓存客户端
	 */
	public PMDBDataClient(CMDBDataService cmdbDataService, CMDBModelService cmdbModelService,
			PMDBDataService pmdbDataService, PMDBModelClient pmdbModelCacheClient) {
		// The model client is kept as given, so its caches are shared with anyone else holding the
		// same object.
		this.cmdbModelService = cmdbModelService;
		this.cmdbDataService = cmdbDataService;
		this.pmdbDataService = pmdbDataService;
		this.pmdbModelCacheClient = pmdbModelCacheClient;
	}

	/**
	 * 创建PMDB数据服务客户端
	 * 
	 * @param cmdbDataService  配置库数据服务实例
	 * @param cmdbModelService 配置库模型服务实例
	 * @param pmdbDataService  性能库数据服务实例
	 * @param pmdbModelService 性能库模型服务实例
	 */
	public PMDBDataClient(CMDBDataService cmdbDataService, CMDBModelService cmdbModelService,
			PMDBDataService pmdbDataService, PMDBModelService pmdbModelService) {
		this.cmdbModelService = cmdbModelService;
		this.cmdbDataService = cmdbDataService;
		this.pmdbDataService = pmdbDataService;
		// Wraps the plain model service in a new caching client, so lookups made through this
		// instance fill a cache no other client sees.
		this.pmdbModelCacheClient = new PMDBModelClient(pmdbModelService);
	}

	/**
	 * 取实例的最新性能
	 * 
	 * @param rootInstanceId 起始实例Id
	 * @param paths          待查询的性能表达式
	 * @return 返回表达式计算结果
	 */
	public Map<String, PerfIndicator[]> getInstancePerfByPath(String rootInstanceId, String[] paths) {
		// LinkedHashMap keeps the keys in the order of paths; a repeated path is evaluated again
		// and its single entry holds the later result.
		Map<String, PerfIndicator[]> result = new LinkedHashMap<String, PerfIndicator[]>();
		for (String path : paths)
			result.put(path, getInstancePerfByPath(rootInstanceId, path));
		return result;
	}

	/**
	 * 取实例的最新状态
	 * 
	 * @param rootInstanceId 起始实例Id
	 * @param paths          待查询的状态表达式
	 * @return 返回表达式计算结果
	 */
	public Map<String, StateIndicatorHistory[]> getInstanceStateByPath(String rootInstanceId, String[] paths) {
		Map<String, StateIndicatorHistory[]> result = new LinkedHashMap<String, StateIndicatorHistory[]>();
		for (String path : paths)
			result.put(path, getInstanceStateByPath(rootInstanceId, path));
		return result;
	}

	/**
	 * 取实例的最新性能
	 * 
	 * @param rootInstanceId 起始实例Id
	 * @param path           待查询的性能表达式
	 * @return 返回表达式计算结果
	 */
	public PerfIndicator[] getInstancePerfByPath(String rootInstanceId, String path) {
		// Uses the snapshot time range, so only the latest values come back.
		return getInstancePerfByPath(rootInstanceId, path, TimeRange.TIME_SNAPSHOT);
	}

	/**
	 * 取实例的性能
	 * 
	 * @param rootInstanceId 起始实例Id
	 * @param path           待查询的性能表达式
	 * @param time           时间范围
	 * @return 返回表达式计算结果
	 */
	public PerfIndicator[] getInstancePerfByPath(String rootInstanceId, String path, TimeRange time) {
		// Splits at the last '/': the text before it is the instance path and the segment after it
		// is the indicator code. For "a/b/grp.cpu", perfCode becomes "grp.cpu" and path becomes
		// "a/b".
		int index = path.lastIndexOf('/');
		if (index == -1)
			throw new ExprInvalidException(String.format("路径[%s]语法错误。应至少存在1个'/'分隔符", path));
		String perfCode = path.substring(index + 1);
		path = path.substring(0, index);
		String[] ids = cmdbDataService.getInstanceIdByPath(rootInstanceId, path);
		// When no instance matches, the result is an empty array rather than an error.
		if (ids == null || ids.length == 0)
			return new PerfIndicator[0];
		String perfGroupCode = null;
		String perfIndicatorCode = null;
		int perfIndicatorId = -1;
		// An explicit group is written as "group.indicator" and pos is the first '.', so "grp.cpu"
		// gives group "grp" and indicator "cpu", while "grp.x.y" gives indicator "x.y".
		int pos = perfCode.indexOf('.');
		if (pos < 0) {
			// 性能指数代码不包含分组代码，那么要遍历查找对应的性能指标组代码
			perfIndicatorCode = perfCode;
			// Only the first instance's template is searched; the group found there is then used
			// for every id in the query loop below.
			Instance inst = cmdbDataService.getInstanceById(GlobalDataRegion.INSTANCE, ids[0]);
			Template template = cmdbModelService.getTemplateByCode(inst.getTemplateCode());
			PerfIndicatorTypeGroup[] groups = pmdbModelCacheClient.getTemplatePerfIndicatorTypeGroup(template.getId());
			for (PerfIndicatorTypeGroup group : groups) {
				PerfIndicatorType[] indicators = pmdbModelCacheClient.getPerfIndicatorTypeGroupDetail(group.getId());
				for (PerfIndicatorType indicator : indicators) {
					// The match ignores case, but the caller's spelling of the code is what is
					// later sent to the data service.
					if (indicator.getCode().equalsIgnoreCase(perfIndicatorCode)) {
						perfGroupCode = group.getCode();
						// perfIndicatorId serves only as the found flag checked below. The break
						// leaves only the inner loop, and the blank check after it stops the outer
						// loop at the first group that holds the code.
						perfIndicatorId = indicator.getId();
						break;
					}
				}
				if (!StringUtil.isNullOrBlank(perfGroupCode))
					break;
			}
			// If no group of the template holds the code, the id stays -1 and the call throws
			// instead of querying with a null group.
			if (perfIndicatorId == -1)
				throw ObjectNotFoundException.createIndicatorNotFound(perfIndicatorCode);
		} else {
			perfGroupCode = perfCode.substring(0, pos);
			perfIndicatorCode = perfCode.substring(pos + 1);
		}
		List<PerfIndicator> result = new ArrayList<PerfIndicator>();
		// Each instance is queried on its own and the results are concatenated in the order of
		// ids; a null reply adds nothing.
		for (String id : ids) {
			PerfIndicator[] perfs = pmdbDataService.getInstancePerfIndicator(id, perfGroupCode, perfIndicatorCode,
					time);
			if (perfs != null)
				result.addAll(Arrays.asList(perfs));
		}
		return result.toArray(new PerfIndicator[0]);
	}

	/**
	 * 取实例的最新状态
	 * 
	 * @param rootInstanceId 起始实例Id
	 * @param path           待查询的状态表达式
	 * @return 返回表达式计算结果
	 */
	public StateIndicatorHistory[] getInstanceStateByPath(String rootInstanceId, String path) {
		int index = path.lastIndexOf('/');
		if (index == -1)
			throw new ExprInvalidException(String.format("路径[%s]语法错误。应至少存在1个'/'分隔符", path));
		// Unlike the performance lookup, the whole last segment is passed on as the state code,
		// without splitting at '.' and without a group search.
		String stateCode = path.substring(index + 1);
		path = path.substring(0, index);
		String ids[] = cmdbDataService.getInstanceIdByPath(rootInstanceId, path);
		if (ids == null || ids.length == 0)
			return new StateIndicatorHistory[0];
		List<StateIndicatorHistory> result = new ArrayList<StateIndicatorHistory>();
		for (String id : ids) {
			// Always uses the snapshot range; other ranges need getInstanceStateHistory called
			// once per instance.
			StateIndicatorHistory[] perfs = pmdbDataService.getInstanceStateHistory(id, stateCode,
					TimeRange.TIME_SNAPSHOT);
			if (perfs != null) {
				result.addAll(Arrays.asList(perfs));
			}
		}
		return result.toArray(new StateIndicatorHistory[0]);
	}

	/**
	 * 取实例的状态值
	 * 
	 * @param instanceId        实例ID
	 * @param indicatorTypeCode 状态指标
	 * @param time              时间范围，取快照传TimeRange.TIME_SNAPSHOT
	 * @return 同时段的所有指标历史值
	 */
	public StateIndicatorHistory[] getInstanceStateHistory(String instanceId, String indicatorTypeCode,
			TimeRange time) {
		return pmdbDataService.getInstanceStateHistory(instanceId, indicatorTypeCode, time);
	}

	/**
	 * 取实例上指定性能指标的性能值
	 * 
	 * @param instanceId 实例编号
	 * @param groupCode  待查询的性能组合代码
	 * @param typeCode   待查询的性能项目代码
	 * @param time       待查询的时间范围
	 * @return 符合条件的所有性能值
	 */
	public PerfIndicator[] getInstancePerfIndicator(String instanceId, String groupCode, String typeCode,
			TimeRange time) {
		return pmdbDataService.getInstancePerfIndicator(instanceId, groupCode, typeCode, time);
	}

	/**
	 * 取实例上指定性能指标组的性能值
	 * 
	 * @param instanceId 实例编号
	 * @param groupCode  待查询的性能组合代码
	 * @param time       待查询的时间范围
	 * @return 符合条件的所有性能指标组值
	 */
	public PerfIndicatorGroup[] getInstancePerfIndicatorGroup(String instanceId, String groupCode, TimeRange time) {
		return pmdbDataService.getInstancePerfIndicatorGroup(instanceId, groupCode, time);
	}

	/**
	 * 保存性能指标组
	 */
	public void savePerfIndicatorGroup(InstanceSource source, PerfIndicatorGroup group) {
		pmdbDataService.savePerfIndicatorGroup(source, group);
	}

	/**
	 * 保存状态指标
	 */
	public void saveStateIndicator(InstanceSource source, StateIndicator indicator) {
		pmdbDataService.saveStateIndicator(source, indicator);
	}

	/**
	 * 取实例的告警原因
	 * 
	 * @param instanceId 实例Id
	 * @param level      查询深度
	 * @return 告警节点树
	 */
	public AlertNode getInstanceAlertCause(String instanceId, int level) {
		return pmdbDataService.getInstanceAlertCause(instanceId, level);
	}

	/**
	 * 取实例的告警原因，不限查询深度
	 * 
	 * @param instanceId 实例Id
	 * @return 告警节点树
	 */
	public AlertNode getInstanceAlertCause(String instanceId) {
		// Passes the largest int as the depth to ask for an unlimited search.
		return pmdbDataService.getInstanceAlertCause(instanceId, Integer.MAX_VALUE);
	}
}
