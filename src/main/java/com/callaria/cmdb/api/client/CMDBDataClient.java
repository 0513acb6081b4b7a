/*
 * Client-side facade over a CMDBDataService that forwards most calls unchanged and adds
 * path-expression helpers built on the model client. For a path expression such as
 * "Type/Rel.Type/attr", the remote service returns instance ids, and each id is then loaded
 * through the overridable getInstanceById. checkPath validates an expression locally against
 * templates and relationship types, without querying data. getInstanceAttrByPath splits off the
 * last element, then reads a display name, identifier, attribute value or relationship targets for
 * each matched instance. getDefault lazily builds one shared process-wide instance.
 */
package com.callaria.cmdb.api.client;

import com.callaria.cmdb.api.data.AttributeValue;
import com.callaria.cmdb.api.data.DataRegion;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceApplyStatus;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.error.ExprInvalidException;
import com.callaria.cmdb.api.error.ObjectNotFoundException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeParamSet;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.QueryCondition;
import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBDataService;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.api.service.CMDBServiceFactory;
import com.callaria.cmdb.api.util.ReferenceMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CMDBDataClient implements CMDBDataService {
	
	/**
	 * volatile so the double-checked creation in getDefault publishes a fully built object to
	 * other threads.
	 */
	private static volatile CMDBDataClient instance;
	
	/**
	 * Target of every data call; this class adds no state of its own beyond the model client.
	 */
	private CMDBDataService dataService;
	
	/**
	 * Supplies the template, attribute and relationship-type lookups used by checkPath and
	 * getInstanceAttrByPath.
	 */
	private CMDBModelClient modelClient;
	
	/**
	 * The first call builds the default from the default service factory and the default model
	 * client, and later calls return that same object; instances made with the public constructors
	 * are separate from it.
	 */
	public static CMDBDataClient getDefault() {
		if (instance == null) {
			synchronized (CMDBDataClient.class) {
				if (instance == null) {
					instance = new CMDBDataClient(CMDBServiceFactory.getDefault().getDataService(), CMDBModelClient.getDefault());
				}
			}
		}
		return instance;
	}
	
	public CMDBDataClient(CMDBDataService dataService, CMDBModelClient modelClient) {
		this.dataService = dataService;
		this.modelClient = modelClient;
	}
	
	public CMDBDataClient(CMDBDataService dataService, CMDBModelService modelService) {
		this.dataService = dataService;
		// Wraps the model service in a new model client, so this instance does not share the
		// default model client.
		this.modelClient = new CMDBModelClient(modelService);
	}
	
	/**
	 * 通过表达式定位到实例。
	 * 
	 * @param rootInstanceId 起始对象id
	 * @param path           表达式
	 * @return 实例对象列表
	 */
	public Instance[] getInstanceByPath(String rootInstanceId, String path) {
		// Only ids come back from the service; each one is then loaded in the global region with a
		// separate call.
		String[] ids = dataService.getInstanceIdByPath(rootInstanceId, path);
		if (ids == null || ids.length == 0)
			return new Instance[0];

		List<Instance> result = new ArrayList<Instance>();
		for (String id : ids) {
			Instance inst = getInstanceById(GlobalDataRegion.INSTANCE, id);
			// Ids that no longer load are dropped, so the result can be shorter than the id list;
			// the order follows the ids.
			if (inst != null) {
				result.add(inst);
			}
		}
		return result.toArray(new Instance[0]);
	}
	
	/**
	 * 检查Path语法是否出错
	 * 
	 * @param path 路径表达式
	 */
	public void checkPath(String path) {
		if (path == null || path.length() == 0)
			throw new ExprInvalidException("表达式为空字符串");
		// 拆分各个子路径
		String[] fields = path.split("/");
		// For example, "Host" alone gives one field and is rejected, while "Host/name" passes this
		// check.
		if (fields.length < 2)
			throw new ExprInvalidException("表达式至少应包含一个/字符，以组成\"类型/属性\"形式");
		
		// 检查、确定每个子路径中的关系、类对象都有效
		String rootTemplateCode = fields[0];
		// The first field must be a template code, and priorTemplate tracks the template reached
		// so far; each later step is checked against it.
		Template priorTemplate = modelClient.checkTemplateByCode(rootTemplateCode);// 取到第一个子路径的类编码
		Attribute attr = null;
		// Each later field is an attribute of the current template (allowed only last), "Rel" or
		// "Rel.Dest" followed forward, or "Src.Rel" meaning Src reached backwards through Rel.
		for (int i = 1; i < fields.length; i++) {
			// For example, "Runs.Server" splits into ["Runs", "Server"]; a field with three
			// dot-separated parts is rejected.
			String[] items = fields[i].split("\\.");
			if (items.length > 2)
				throw new ExprInvalidException(String.format("表达式中存在超过2个点号[%s]", fields[i]));
			// A single-item field naming an attribute of the current template must end the path;
			// anywhere else it is an error.
			if (items.length == 1 && (attr = modelClient.getAttributeByCode(priorTemplate.getCode(), items[0])) != null) {
				if (i != fields.length - 1)
					throw new ExprInvalidException(String.format("表达式只有在结尾才可以出现属性或指标[%s]", fields[i]));
			} else {
				Template srcTemplate = modelClient.getTemplateByCode(items[0]);
				if (srcTemplate == null) {
					// An unknown code is accepted only in last position, which leaves room for
					// names such as displayname or identifier that getInstanceAttrByPath handles
					// itself.
					if (i != fields.length - 1)
						throw new ExprInvalidException(String.format("表达式[%s]必须是一个配置项类型或一个关系类型", items[0]));
				} else if (srcTemplate instanceof RelationshipType) {
					// Forward step: the relationship must link the current template to the named
					// destination, which becomes current. Without a destination, the walk
					// continues from the generic "Object" template.
					RelationshipType rt = modelClient.checkRelationshipTypeByCode(items[0]);
					if (items.length > 1) {
						Template destTemplate = modelClient.checkTemplateByCode(items[1]);
						rt.checkTemplateMatch(priorTemplate.getPath(), destTemplate.getPath());
						priorTemplate = destTemplate;
					} else {
						priorTemplate = modelClient.checkTemplateByCode("Object"); // 未指定目标类型时使用通用类型
					}
				} else {
					// Backward step: the field names the source template, the relationship must
					// link that source to the current template, and the source becomes current.
					if (items.length < 2)
						throw new ExprInvalidException(String.format("表达式期待[类编码.关系编码]，路径元素[%s]缺少了关系编码", fields[i]));
					RelationshipType rt = modelClient.checkRelationshipTypeByCode(items[1]);
					rt.checkTemplateMatch(srcTemplate.getPath(), priorTemplate.getPath());
					priorTemplate = srcTemplate;
				}
			}
		}
	}

	/**
	 * Each expression is evaluated on its own. The LinkedHashMap keeps input order, and repeated
	 * paths collapse into one entry.
	 */
	public Map<String, Instance[]> getInstanceByPath(String rootInstanceId, String[] paths) {
		Map<String, Instance[]> result = new LinkedHashMap<String, Instance[]>();
		for (String path : paths) {
			result.put(path, getInstanceByPath(rootInstanceId, path));
		}
		return result;
	}

	/**
	 * 对多个表达式逐个调用getInstanceAttrByPath，以表达式为key返回各自的结果。
	 * 
	 * @param rootInstanceId 起始对象id
	 * @param paths          表达式集合
	 * @return 各表达式对应的实例对象和属性
	 */
	public Map<String, Map<Instance, AttributeValue>> getInstanceAttrByPath(String rootInstanceId, String[] paths) {
		// Same pattern as above: input order is kept, and a repeated expression is evaluated again
		// but overwrites its earlier entry.
		Map<String, Map<Instance, AttributeValue>> result = new LinkedHashMap<String, Map<Instance, AttributeValue>>();
		for (String path : paths) {
			result.put(path, getInstanceAttrByPath(rootInstanceId, path));
		}
		return result;
	}

	/**
	 * 通过表达式获取最后一个元素的值，以Map的形式返回，Map的key为对应的配置项，Map的value为获取到的属性值。
	 * 表达式的最后一个元素可以是displayname、identifier、属性编码或引用对应的关系编码；<br/>
	 * 如果表达式结尾对应关系，返回的是匹配到的目标instanceId。<br/>
	 * 
	 * @param rootInstanceId 起始对象id
	 * @param path           表达式
	 * @return 实例对象和属性
	 */
	public Map<Instance, AttributeValue> getInstanceAttrByPath(String rootInstanceId, String path) {
		// For example, "Host/Runs.App/name" gives attrCode "name" and the instance path
		// "Host/Runs.App".
		int index = path.lastIndexOf('/');
		if (index == -1)
			throw new ExprInvalidException(
					String.format("路径[%s]语法错误。应至少存在1个'/'分隔符", path));
		String attrCode = path.substring(index + 1);
		path = path.substring(0, index);

		Map<Instance, AttributeValue> result = new LinkedHashMap<Instance, AttributeValue>();
		Instance[] insts = getInstanceByPath(rootInstanceId, path);
		// With no matched instances an empty map is returned, and the attribute code is not
		// checked at all.
		if (insts == null || insts.length == 0)
			return result;
		// displayname and identifier are matched ignoring case and read from the instance itself,
		// not from its attribute values.
		if (attrCode.equalsIgnoreCase("displayname")) {
			for (Instance inst : insts) {
				result.put(inst, new AttributeValue(attrCode, inst.getDisplayName()));
			}
		} else if (attrCode.equalsIgnoreCase("identifier")) {
			for (Instance inst : insts) {
				result.put(inst, new AttributeValue(attrCode, inst.getIdentifier()));
			}
		} else {
			// The attribute set comes from the first matched instance's template and is applied to
			// all of them. Instances that lack the attribute are skipped by the null check below.
			AttributeSet attrs = modelClient.getAttributeSetByTemplateCode(insts[0].getTemplateCode());
			Attribute attr = attrs.getByCode(attrCode);
			if (attr == null) {
				// A code that is not an attribute is mapped to a relationship type code; if
				// neither exists, ObjectNotFoundException is thrown.
				String relationshipCode = ReferenceMap.getDefault().getRelationshipTypeCode(attrCode);
				if (relationshipCode == null)
					throw ObjectNotFoundException.createAttributeNotFound(attrCode);

				for (Instance inst : insts) {
					// Each instance's own targets, followed from the instance itself.
					String[] targetIds = getInstanceIdByPath(inst.getId(), inst.getTemplateCode() + "/" + relationshipCode);
					if (targetIds == null)
						continue;
					if (targetIds.length == 0)
						continue;
					// The first target seeds the value and the rest are appended, so targets
					// ["a","b","c"] become one AttributeValue; instances with no targets are left
					// out of the result.
					AttributeValue value = new AttributeValue(attrCode, targetIds[0]);
					for (int i = 1; i < targetIds.length; i++) {
						value.getValues().add(targetIds[i]);
					}
					result.put(inst, value);
				}
			} else {
				for (Instance inst : insts) {
					// Looked up by the model's attribute code rather than attrCode as typed.
					AttributeValue value = inst.getValues().get(attr.getCode());
					if (value != null) {
						result.put(inst, value);
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public Instance getInstanceById(DataRegion region, String id) {
		// Subclasses may override this; getInstanceByPath and checkInstanceById both load through
		// it.
		return dataService.getInstanceById(region, id);
	}
	
	@Override
	public Instance[] getInstanceByQuery(DataRegion region, String templateCodeOrId, QueryRequest request) {
		return dataService.getInstanceByQuery(region, templateCodeOrId, request);
	}
	
	@Override
	public int getInstanceCountByQuery(DataRegion region, String templateCodeOrId, QueryRequest request) {
		return dataService.getInstanceCountByQuery(region, templateCodeOrId, request);
	}
	
	@Override
	public InstanceSource[] getInstanceSourceByInstanceId(DataRegion region, String instanceId) {
		return dataService.getInstanceSourceByInstanceId(region, instanceId);
	}
	
	@Override
	public Relationship getRelationshipById(DataRegion region, String id) {
		return dataService.getRelationshipById(region, id);
	}
	
	@Override
	public Relationship[] getRelationshipByQuery(DataRegion region, String typeCodeOrId, QueryRequest request) {
		return dataService.getRelationshipByQuery(region, typeCodeOrId, request);
	}
	
	@Override
	public int getRelationshipCountByQuery(DataRegion region, String typeCodeOrId, QueryRequest request) {
		return dataService.getRelationshipCountByQuery(region, typeCodeOrId, request);
	}
	
	@Override
	public String[] getInstanceIdByPath(String rootInstanceId, String path) {
		return dataService.getInstanceIdByPath(rootInstanceId, path);
	}
	
	@Override
	public String saveInstance(InstanceSource source, Instance instance, Relationship[] relationships) {
		return dataService.saveInstance(source, instance, relationships);
	}
	
	@Override
	public String saveRelationship(InstanceSource source, Relationship relationship) {
		return dataService.saveRelationship(source, relationship);
	}
	
	@Override
	public boolean removeInstanceSource(InstanceSource source) {
		return dataService.removeInstanceSource(source);
	}
	
	/**
	 * 获取扩展数据类型的值
	 * 
	 * @param dataTypeCode  数据类型代码
	 * @param attrParam     属性参数集合
	 * @param value         属性值
	 * @param getType       值获取的类型
	 * @return              扩展数据类型的值
	 */
	public Object getExtraDataTypeValue(String dataTypeCode, AttributeParamSet attrParam, Object value, String getType) {
		return dataService.getExtraDataTypeValue(dataTypeCode, attrParam, value, getType);
	}
	
	/**
	 * 通过关系的源配置项和目标配置项获取关系
	 * 
	 * @param typeCodeOrId 关系类型编码或id
	 * @param srcId        源配置项id，为null时不作为条件
	 * @param destId       目标配置项id，为null时不作为条件
	 * @return 满足条件的关系集合
	 */
	public Relationship[] getRelationshipByField(String typeCodeOrId, String srcId, String destId) {
		// A null id adds no condition, so with both null every relationship of the type is
		// queried; the region is always global.
		QueryRequest request = new QueryRequest();
		if (srcId != null)
			request.addCondition(new QueryCondition("src", srcId));
		if (destId != null)
			request.addCondition(new QueryCondition("dest", destId));
		return dataService.getRelationshipByQuery(GlobalDataRegion.INSTANCE, typeCodeOrId, request);
	}
	
	/**
	 * 根据id获取对象实例，如果该实例不存在，则抛出ObjectNotFoundException。
	 * @param region   数据区域
	 * @param instanceId  对象id
	 * @return     实例对象
	 */
	public Instance checkInstanceById(GlobalDataRegion region, String instanceId) {
		// Goes through the overridable getInstanceById and turns a null result into
		// ObjectNotFoundException.
		Instance inst = getInstanceById(region, instanceId);
		if (inst == null)
			throw ObjectNotFoundException.createInstanceNotFound(instanceId);
		return inst;
	}
	
	/**
	 * 获取指定配置项的影响源关系
	 * 
	 * @param region      数据区域
	 * @param instanceId  配置项id
	 * @return            关系集合
	 */
	public Relationship[] getRelationshipByImpactSrc(DataRegion region, String instanceId) {
		return dataService.getRelationshipByImpactSrc(region, instanceId);
	}
	
	/**
	 * 获取指定配置项的影响目标关系
	 * 
	 * @param region      数据区域
	 * @param instanceId  配置项id
	 * @return            关系集合
	 */
	public Relationship[] getRelationshipByImpactDest(DataRegion region, String instanceId) {
		return dataService.getRelationshipByImpactDest(region, instanceId);
	}

	/**
	 * 获取指定配置项影响的对象
	 * 
	 * @param region 数据区域
	 * @param instanceId 配置项id
	 * @return 对象id集合
	 */
	public String[] getInstanceImpactDestIds(DataRegion region, String instanceId) {
		return dataService.getInstanceImpactDestIds(region, instanceId);
	}
	
	public Map<String, Integer> getInstanceCountByType(DataRegion region, String templetCode, String groupType, QueryRequest request) {
		return dataService.getInstanceCountByType(region, templetCode, groupType, request);
	}
	
	/**
	 * Pass-through from here down: the arguments and the service's results are forwarded
	 * unchanged.
	 */
	public int[] deleteInstance(String[] instIds) {
		return dataService.deleteInstance(instIds);
	}
	
	public void discardInstanceChange(String instId) {
		dataService.discardInstanceChange(instId);
	}
	
	public void updateInstanceApplyStatus(String instanceId, InstanceApplyStatus applyStatus) {
		dataService.updateInstanceApplyStatus(instanceId, applyStatus);
	}
	
	public int[] auditInstance(String instId, String cascadeAuditType, int versionTraceAble) {
		return dataService.auditInstance(instId, cascadeAuditType, versionTraceAble);
	}
	
	/**
	 * Forwards to the data service, so the answer is whatever the remote service reports.
	 */
	public boolean isServiceAvaliable() {
		return dataService.isServiceAvaliable();
	}
	
	public int[] auditInstance(Instance real, String cascadeAuditType, int versionTraceAble) {
		return dataService.auditInstance(real, cascadeAuditType, versionTraceAble);
	}
}
