/*
 * Wraps a PMDB model service and caches five lookups in memory: the indicator groups of a
 * template, the indicators of a group, and groups, performance types and state types by code. Each
 * cache is locked on its own collection, and the remote call on a miss runs inside that lock. Only
 * non-null replies are stored, and nothing in the class removes an entry, so entries stay for the
 * life of the client. Lookups by id, queries and all add, update and delete calls go straight to
 * the service. The check methods turn a null lookup into ObjectNotFoundException.
 */
package com.callaria.pmdb.api.client;

import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.pmdb.api.error.ObjectNotFoundException;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.api.model.StateIndicatorTypeDictItem;
import com.callaria.pmdb.api.service.PMDBModelService;
import com.callaria.pmdb.api.service.PMDBServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PMDBModelClient implements PMDBModelService {
	/**
	 * The service behind every cache; cache misses and all uncached methods call it.
	 */
	private PMDBModelService service;
	/**
	 * Keyed by template id and holding only non-null replies from the service.
	 */
	private Map<String, PerfIndicatorTypeGroup[]> templatePerfGroup = new HashMap<String, PerfIndicatorTypeGroup[]>();
	/**
	 * Keyed by group id and filled in the same way as the template map.
	 */
	private Map<String, PerfIndicatorType[]> perfIndicatorTypeGroupDetails = new HashMap<String, PerfIndicatorType[]>();
	/**
	 * Searched linearly by code; grows by one entry for each code that the service resolves.
	 */
	private List<PerfIndicatorType> perfIndicatorTypes = new ArrayList<PerfIndicatorType>();
	private List<PerfIndicatorTypeGroup> perfIndicatorTypeGroups = new ArrayList<PerfIndicatorTypeGroup>();
	private List<StateIndicatorType> stateIndicatorTypes = new ArrayList<StateIndicatorType>();
	/**
	 * Volatile so that the unlocked check in getDefault sees a fully built client.
	 */
	private static volatile PMDBModelClient instance;

	/**
	 * 获得默认PMDB模型服务客户端
	 * 
	 * @return 默认PMDB服务客户端
	 */
	public static PMDBModelClient getDefault() {
		if (instance == null)
			synchronized (PMDBModelClient.class) {
				if (instance == null) {
					instance = new PMDBModelClient(
							PMDBServiceFactory.getDefault().getModelService());
				}
			}
		return instance;
	}

	public PMDBModelClient(PMDBModelService service) {
		this.service = service;
	}

	/**
	 * 取性能指标组的详情：每个细化类别
	 * 
	 * @param groupId 指标组ID
	 * @return 返回指定组合的详细类别列表
	 */
	public PerfIndicatorType[] getPerfIndicatorTypeGroupDetail(String groupId) {
		// The lock is held across the remote call, so concurrent misses on this cache wait for one
		// another instead of all querying the service at once.
		synchronized (perfIndicatorTypeGroupDetails) {
			PerfIndicatorType[] result = perfIndicatorTypeGroupDetails.get(groupId);
			if (result == null)
				result = service.getPerfIndicatorTypeGroupDetail(groupId);
			// A null reply is not stored, so an unknown group id asks the service again on each
			// call and the caller receives null.
			if (result != null) {
				perfIndicatorTypeGroupDetails.put(groupId, result);
			}
			return result;
		}
	}

	/**
	 * 取指定模型模板的性能指标组类别
	 * 
	 * @param templateId 模型模板ID
	 * @return 模型性能组合列表，没有时返回空数组
	 */
	public PerfIndicatorTypeGroup[] getTemplatePerfIndicatorTypeGroup(String templateId) {
		synchronized (this.templatePerfGroup) {
			PerfIndicatorTypeGroup[] result = this.templatePerfGroup.get(templateId);
			if (result == null)
				result = service.getTemplatePerfIndicatorTypeGroup(templateId);
			// A null reply is not stored either, but the caller gets an empty array here, unlike
			// getPerfIndicatorTypeGroupDetail, which returns null.
			if (result != null)
				this.templatePerfGroup.put(templateId, result);
			if (result == null)
				return new PerfIndicatorTypeGroup[0];
			return result;
		}
	}

	/**
	 * 根据代码取性能指标组
	 * 
	 * @param groupCode 指标组代码
	 * @return 性能指标组，不存在时返回null
	 */
	public PerfIndicatorTypeGroup getPerfIndicatorTypeGroupByCode(String groupCode) {
		synchronized (perfIndicatorTypeGroups) {
			// The scan uses case-sensitive equals, so "CPU" does not hit a cached "cpu" and goes
			// to the service.
			for (PerfIndicatorTypeGroup group : perfIndicatorTypeGroups)
				if (group.getCode().equals(groupCode))
					return group;
			PerfIndicatorTypeGroup group = service.getPerfIndicatorTypeGroupByCode(groupCode);
			if (group != null) {
				perfIndicatorTypeGroups.add(group);
				return group;
			}
			return null;
		}
	}

	/**
	 * 取性能指标类别
	 * 
	 * @param typeCode 指标代码
	 * @return 性能指标类别，不存在时返回null
	 */
	public PerfIndicatorType getPerfIndicatorTypeByCode(String typeCode) {
		// Same scan-then-fetch pattern as the group lookup, locked on the type list.
		synchronized (this.perfIndicatorTypes) {
			for (PerfIndicatorType type : perfIndicatorTypes)
				if (type.getCode().equals(typeCode))
					return type;
			PerfIndicatorType type = service.getPerfIndicatorTypeByCode(typeCode);
			if (type != null) {
				perfIndicatorTypes.add(type);
				return type;
			}
			return null;
		}
	}

	/**
	 * 根据状态指标代码，取模型的状态类别
	 * 
	 * @param typeCode 状态指标代码
	 * @return 状态类别，不存在时返回null
	 */
	public StateIndicatorType getStateIndicatorTypeByCode(String typeCode) {
		// Same scan-then-fetch pattern, locked on the state type list;
		// getStateIndicatorDictItemName also passes through here.
		synchronized (this.stateIndicatorTypes) {
			for (StateIndicatorType type : stateIndicatorTypes)
				if (type.getCode().equals(typeCode))
					return type;
			StateIndicatorType type = service.getStateIndicatorTypeByCode(typeCode);
			if (type != null) {
				stateIndicatorTypes.add(type);
				return type;
			}
			return null;
		}
	}

	/**
	 * 根据状态指标代码，取指标类型，如果不存在则抛出异常ObjectNotFoundException
	 */
	public StateIndicatorType checkStateIndicatorTypeByCode(String typeCode) {
		// Goes through the cached lookup, so a code found once is not fetched again.
		StateIndicatorType type = getStateIndicatorTypeByCode(typeCode);
		if (type == null)
			throw ObjectNotFoundException.createIndicatorNotFound(typeCode);
		return type;
	}

	/**
	 * 根据性能指标组代码，取指标组类型，如果不存在则抛出异常ObjectNotFoundException
	 */
	public PerfIndicatorTypeGroup checkPerfIndicatorTypeGroupByCode(String groupCode) {
		PerfIndicatorTypeGroup type = getPerfIndicatorTypeGroupByCode(groupCode);
		if (type == null)
			throw ObjectNotFoundException.createIndicatorNotFound(groupCode);
		return type;
	}

	/**
	 * 根据性能指标代码，取指标类型，如果不存在则抛出异常ObjectNotFoundException
	 */
	public PerfIndicatorType checkPerfIndicatorTypeByCode(String typeCode) {
		PerfIndicatorType type = getPerfIndicatorTypeByCode(typeCode);
		if (type == null)
			throw ObjectNotFoundException.createIndicatorNotFound(typeCode);
		return type;
	}

	/**
	 * 取状态指标类别
	 * 
	 * @param typeId 状态类别ID
	 * @return 返回状态类别
	 */
	public StateIndicatorType getStateIndicatorTypeById(int typeId) {
		// Not cached, so each call reaches the service; the add, update and delete methods below
		// also leave the cached code lookups as they are.
		return service.getStateIndicatorTypeById(typeId);
	}

	/**
	 * 新增状态指标类别
	 * 
	 * @param type 待新增的状态指标类别
	 * @return 新建立的类别ID
	 */
	public int addStateIndicatorType(StateIndicatorType type) {
		return service.addStateIndicatorType(type);
	}

	/**
	 * 修改状态指标类别
	 * 
	 * @param type 待修改的状态类别
	 * @return 是否修改成功
	 */
	public boolean updateStateIndicatorType(StateIndicatorType type) {
		return service.updateStateIndicatorType(type);
	}

	/**
	 * 删除状态指标类别
	 * 
	 * @param typeId 状态类别ID
	 * @return 是否删除成功
	 */
	public boolean deleteStateIndicatorType(int typeId) {
		return service.deleteStateIndicatorType(typeId);
	}

	/**
	 * 取性能指标类别
	 * 
	 * @param typeId 类别ID
	 * @return 类别
	 */
	public PerfIndicatorType getPerfIndicatorTypeById(int typeId) {
		return service.getPerfIndicatorTypeById(typeId);
	}

	/**
	 * 新增性能指标类别
	 * 
	 * @param type 待新增的性能指标类别
	 * @return 新建立的类别ID
	 */
	public int addPerfIndicatorType(PerfIndicatorType type) {
		return service.addPerfIndicatorType(type);
	}

	/**
	 * 修改性能指标类别
	 * 
	 * @param type 待修改的性能类别
	 * @return 是否修改成功
	 */
	public boolean updatePerfIndicatorType(PerfIndicatorType type) {
		return service.updatePerfIndicatorType(type);
	}

	/**
	 * 删除性能指标类别
	 * 
	 * @param typeId 类别ID
	 * @return 是否删除成功
	 */
	public boolean deletePerfIndicatorType(int typeId) {
		return service.deletePerfIndicatorType(typeId);
	}

	/**
	 * 取性能指标类别分组
	 * 
	 * @param groupId 分组ID
	 * @return 类别分组
	 */
	public PerfIndicatorTypeGroup getPerfIndicatorTypeGroupById(String groupId) {
		return service.getPerfIndicatorTypeGroupById(groupId);
	}

	/**
	 * 新增性能指标类别分组
	 * 
	 * @param group         待新增的性能指标类别分组
	 * @param detailTypeIds 组内类别ID列表
	 */
	public void addPerfIndicatorTypeGroup(PerfIndicatorTypeGroup group, int[] detailTypeIds) {
		service.addPerfIndicatorTypeGroup(group, detailTypeIds);
	}

	/**
	 * 修改性能指标类别分组
	 * 
	 * @param group 待修改的性能类别分组
	 * @return 是否修改成功
	 */
	public boolean updatePerfIndicatorTypeGroup(PerfIndicatorTypeGroup group) {
		return service.updatePerfIndicatorTypeGroup(group);
	}

	/**
	 * 删除性能指标类别分组
	 * 
	 * @param groupId 分组ID
	 * @return 是否删除成功
	 */
	public boolean deletePerfIndicatorTypeGroup(String groupId) {
		return service.deletePerfIndicatorTypeGroup(groupId);
	}

	/**
	 * 根据模型，取模型包含的状态类别
	 * 
	 * @param templateId 模型模板ID
	 * @return 指定模型包含的所有状态类别
	 */
	public StateIndicatorType[] getTemplateStateIndicatorType(String templateId) {
		return service.getTemplateStateIndicatorType(templateId);
	}

	/**
	 * 使特定性能指标类别组归属于一个模型模板
	 * 
	 * @param templateId 模型模板ID
	 * @param groupId    性能组合类别
	 */
	public void addTemplatePerfIndicatorTypeGroup(String templateId, String groupId) {
		service.addTemplatePerfIndicatorTypeGroup(templateId, groupId);
	}

	/**
	 * 使特定性能指标类别组不再归属于某一个模型模板
	 * 
	 * @param templateId 模型模板ID
	 * @param groupId    性能组合类别
	 * @return 是否删除成功
	 */
	public boolean removeTemplatePerfIndicatorTypeGroup(String templateId, String groupId) {
		return service.removeTemplatePerfIndicatorTypeGroup(templateId, groupId);
	}

	/**
	 * 使特定状态指标类别归属于一个模型模板
	 * 
	 * @param templateId 模型模板ID
	 * @param typeId     状态类别
	 */
	public void addTemplateStateIndicatorType(String templateId, int typeId) {
		service.addTemplateStateIndicatorType(templateId, typeId);
	}

	/**
	 * 使特定状态类别不再归属于某一个模型模板
	 * 
	 * @param templateId 模型模板ID
	 * @param typeId     状态类别
	 * @return 是否删除成功
	 */
	public boolean removeTemplateStateIndicatorType(String templateId, int typeId) {
		return service.removeTemplateStateIndicatorType(templateId, typeId);
	}

	/**
	 * 取状态指标的字典项定义
	 * 
	 * @param typeId 状态类别
	 */
	public StateIndicatorTypeDictItem[] getStateIndicatorTypeDictItem(int typeId) {
		return service.getStateIndicatorTypeDictItem(typeId);
	}

	/**
	 * 添加性能组内某一具体类别
	 * 
	 * @param groupId      组合名
	 * @param detailTypeId 组内类别ID
	 */
	public void addPerfIndicatorTypeGroupDetail(String groupId, int detailTypeId) {
		service.addPerfIndicatorTypeGroupDetail(groupId, detailTypeId);
	}

	/**
	 * 删除性能组内某一具体类别
	 * 
	 * @param groupId      组合名
	 * @param detailTypeId 组内类别ID
	 * @return 删除是否成功
	 */
	public boolean removePerfIndicatorTypeGroupDetail(String groupId, int detailTypeId) {
		return service.removePerfIndicatorTypeGroupDetail(groupId, detailTypeId);
	}

	/**
	 * 取状态指标
	 * 
	 * @param request 查询信息
	 */
	public StateIndicatorType[] getStateIndicatorTypeByQuery(QueryRequest request) {
		return service.getStateIndicatorTypeByQuery(request);
	}

	/**
	 * 取性能指标
	 * 
	 * @param request 查询信息
	 */
	public PerfIndicatorType[] getPerfIndicatorTypeByQuery(QueryRequest request) {
		return service.getPerfIndicatorTypeByQuery(request);
	}

	/**
	 * 取性能指标组合
	 * 
	 * @param request 查询信息
	 */
	public PerfIndicatorTypeGroup[] getPerfIndicatorTypeGroupByQuery(QueryRequest request) {
		return service.getPerfIndicatorTypeGroupByQuery(request);
	}

	/**
	 * 取状态值对应的字典项名称
	 * 
	 * @param typeCode 状态指数代码
	 * @param value    原值
	 * @return 返回指定状态的文字描述。如果不存在，则返回原值
	 */
	public String getStateIndicatorDictItemName(String typeCode, String value) {
		// An unknown type code throws, but an unknown value does not: with no dictionary or no
		// matching item the raw value comes back, so value "1" against items {("0","down")}
		// returns "1".
		StateIndicatorType type = getStateIndicatorTypeByCode(typeCode);
		if (type == null)
			throw ObjectNotFoundException.createIndicatorNotFound(typeCode);
		// The dictionary items are fetched from the service on each call; only the type lookup is
		// cached.
		StateIndicatorTypeDictItem[] items = getStateIndicatorTypeDictItem(type.getId());
		if (items == null)
			return value;
		for (StateIndicatorTypeDictItem item : items) {
			// The value match ignores case and the first matching item wins.
			if (item.getValue().equalsIgnoreCase(value)) {
				return item.getName();
			}
		}
		return value;
	}
}
