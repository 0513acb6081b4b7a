/*
 * Reads, queries, counts and saves configuration items and relationships by delegating to an
 * InstanceFacade. It converts between API objects and coredb entities with a BeanConverter that
 * shares a ModelChecker built from the model service. The DataRegion argument decides whether
 * audited or real (latest reported) copies are read. Path navigation and impact analysis are built
 * on the relationship queries: getInstanceIdByPath walks a slash-separated path one level at a
 * time, and getInstanceImpactDestIds walks impact relationships breadth-first. The constructor
 * registers the newest object as the static default.
 */
package com.callaria.cmdb.impl.service;

import com.callaria.cmdb.api.data.BaseObject;
import com.callaria.cmdb.api.data.DataRegion;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceApplyStatus;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.data.TrunkDataRegion;
import com.callaria.cmdb.api.error.DataInvalidException;
import com.callaria.cmdb.api.error.ExprInvalidException;
import com.callaria.cmdb.api.error.IllegalParameterException;
import com.callaria.cmdb.api.error.ObjectNotFoundException;
import com.callaria.cmdb.api.model.AttributeParamSet;
import com.callaria.cmdb.api.model.QueryCondition;
import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBDataService;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.api.util.ModelChecker;
import com.callaria.cmdb.api.util.ModelUtil;
import com.callaria.cmdb.api.util.ReferenceMap;
import com.callaria.cmdb.impl.datatype.ServerDataTypeFactory;
import com.callaria.cmdb.impl.entity.InstanceOperResult;
import com.callaria.cmdb.impl.logic.BeanConverter;
import com.callaria.cmdb.impl.logic.ImpactRelationshipParams;
import com.callaria.cmdb.impl.logic.ImpactTree;
import com.callaria.coredb.entity.SearchCondition;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.logic.CoreDBRunningStateManager;
import com.callaria.coredb.logic.InstanceFacade;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang.StringUtils;

public class CMDBDataServiceImpl implements CMDBDataService {
	/**
	 * Set only by the constructor, so getDefault returns null until one object has been built, and
	 * after that it returns the most recently built one.
	 */
	private static CMDBDataServiceImpl instance;
	private InstanceFacade instanceFacade;
	private CMDBModelService modelService;
	private ModelChecker checker;
	private BeanConverter converter;

	public static CMDBDataServiceImpl getDefault() {
		return instance;
	}

	public CMDBDataServiceImpl(CMDBModelService modelService, InstanceFacade instanceFacade) {
		this.modelService = modelService;
		this.instanceFacade = instanceFacade;
		this.checker = new ModelChecker(modelService);
		// The converter is given the same checker, so template lookups during conversion use the
		// same model service as the checks in this class.
		this.converter = new BeanConverter(checker);
		instance = this;
	}

	@SuppressWarnings("deprecation")
	public Instance getInstanceById(DataRegion region, String id) {
		com.callaria.coredb.entity.Instance coredbInst = null;
		// The trunk region reads only the audited copy. The global region prefers the real copy
		// and falls back to the audited one. Any other region leaves coredbInst null, so null is
		// returned.
		if (region instanceof TrunkDataRegion)
			coredbInst = instanceFacade.loadInstance(id);
		else if (region instanceof GlobalDataRegion) {
			coredbInst = instanceFacade.loadRealInstance(id);
			if (coredbInst == null) {
				coredbInst = instanceFacade.loadInstance(id);
			}
		}
		if (coredbInst == null)
			return null;
		return converter.toInstance(coredbInst);
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	public Instance[] getInstanceByQuery(DataRegion region, String templateCodeOrId, QueryRequest request) {
		// A null or empty code means the root template "Object", which queries across all item
		// types.
		if (templateCodeOrId == null || templateCodeOrId.isEmpty()) {
			templateCodeOrId = "Object";
		}
		// The resolved template's code, not the argument, is passed to the facade, so callers may
		// give either an id or a code.
		Template template = checker.checkTemplateByCodeOrId(templateCodeOrId);
		SearchCondition searchCond = converter.toQueryRequest(request);
		List<com.callaria.coredb.entity.Instance> coredbInsts;
		// Only the TrunkDataRegion.INSTANCE singleton reads audited instances; every other region,
		// global included, reads real ones. A null request means page 0 with page size
		// Integer.MAX_VALUE, so all matches come back in a single page.
		if (TrunkDataRegion.INSTANCE.equals(region))
			coredbInsts = instanceFacade.queryInstance(template.getCode(), searchCond, request == null ? 0 : request.getPageIndex(), request == null ? Integer.MAX_VALUE : request.getPageSize(), 0);
		else
			coredbInsts = instanceFacade.queryRealInstance(template.getCode(), searchCond, request == null ? 0 : request.getPageIndex(), request == null ? Integer.MAX_VALUE : request.getPageSize(), 0);
		return converter.toInstances(coredbInsts);
	}

	@SuppressWarnings("unchecked")
	public int getInstanceCountByQuery(DataRegion region, String templateCodeOrId, QueryRequest request) {
		// The grouped count is used only when the request is null and the region is trunk. Every
		// other case runs the full query and counts the array it returns, so a paged request
		// counts only that page.
		if (request == null) {
			// 无查询条件时按类型分组直接统计数量
			if (region instanceof TrunkDataRegion) {
				String grouppingType = "1";
				// Unlike getInstanceByQuery, a null or empty code is passed to the checker
				// unchanged here.
				Map<String, Integer> map = instanceFacade.queryInstanceCountByType(converter.toTemplate(checker.checkTemplateByCodeOrId(templateCodeOrId)), grouppingType);
				// The count is read back under the same key "1" that was passed as the grouping
				// type; a missing key gives 0.
				Integer count = map.get("1");
				return count == null ? 0 : count;
			}
		}
		Instance[] result = getInstanceByQuery(region, templateCodeOrId, request);
		return result == null ? 0 : result.length;
	}

	public Map<String, Integer> getInstanceCountByType(DataRegion region, String templetCode, String groupType, QueryRequest request) {
		SearchCondition searchCond = converter.toQueryRequest(request);
		// The global region counts the real (latest reported) CIs, any other region the audited ones.
		if (region instanceof GlobalDataRegion)
			return instanceFacade.queryInstanceCountByTypeAndQuery(templetCode, groupType, true, searchCond);
		else
			return instanceFacade.queryInstanceCountByTypeAndQuery(templetCode, groupType, false, searchCond);
	}

	public InstanceSource[] getInstanceSourceByInstanceId(DataRegion region, String instanceId) {
		// The query-by-example condition carries only the instance id. Each returned source is
		// then stamped with that id before the list is turned into an array.
		InstanceSource cond = new InstanceSource(null, null);
		cond.setInstanceId(instanceId);
		List<InstanceSource> instanceSourceList = instanceFacade.selectInstanceSource(cond);
		for (InstanceSource src : instanceSourceList) {
			src.setInstanceId(instanceId);
		}
		return instanceSourceList.toArray(new InstanceSource[instanceSourceList.size()]);
	}

	@SuppressWarnings("deprecation")
	public Relationship getRelationshipById(DataRegion region, String id) {
		com.callaria.coredb.entity.Instance coredbInst = null;
		// The global region here tries the audited copy first and only then the real one, which is
		// the reverse of getInstanceById.
		if (region instanceof TrunkDataRegion)
			coredbInst = instanceFacade.loadInstance(id);
		else if (region instanceof GlobalDataRegion) {
			coredbInst = instanceFacade.loadInstance(id);
			if (coredbInst == null)
				coredbInst = instanceFacade.loadRealInstance(id);
		}
		if (coredbInst == null)
			return null;
		return converter.toRelationship(coredbInst);
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	public Relationship[] getRelationshipByQuery(DataRegion region, String typeCodeOrId, QueryRequest request) {
		// A null or empty code means the base relationship type "Relationship".
		if (typeCodeOrId == null || typeCodeOrId.isEmpty()) {
			typeCodeOrId = "Relationship";
		}
		RelationshipType type = checker.checkRelationshipTypeByCodeOrId(typeCodeOrId);
		SearchCondition searchCond = converter.toQueryRequest(request);
		List<com.callaria.coredb.entity.Instance> coredbInsts;
		// Same region split and null-request paging as getInstanceByQuery.
		if (TrunkDataRegion.INSTANCE.equals(region))
			coredbInsts = instanceFacade.queryInstance(type.getCode(), searchCond, request == null ? 0 : request.getPageIndex(), request == null ? Integer.MAX_VALUE : request.getPageSize(), 0);
		else
			coredbInsts = instanceFacade.queryRealInstance(type.getCode(), searchCond, request == null ? 0 : request.getPageIndex(), request == null ? Integer.MAX_VALUE : request.getPageSize(), 0);
		return converter.toRelationships(coredbInsts);
	}

	public int getRelationshipCountByQuery(DataRegion region, String typeCodeOrId, QueryRequest request) {
		// Counting runs the full query, so with a paged request only the returned page is counted.
		Relationship[] result = getRelationshipByQuery(region, typeCodeOrId, request);
		return result == null ? 0 : result.length;
	}

	/*
	 * 根据起始点和路径获取到达的实例
	 */
	public String[] getInstanceIdByPath(String rootInstanceId, String path) {
		/*
		 * （一）参数检查
		 * 1.检查rootInstanceId参数和path参数是否为空
		 * 2.根据path分割所有模板代码，检查root实例是否为第一个模板代码的实现。如果不是抛出异常。
		 * （二）路径层层解析
		 * 1.背景：rootInstance到最终目标Instances可能存在多条路径
		 * 2.初值，将rootInstanceId放入priorResult中，按路径逐层解析
		 * 3.每一个模板代码将priorResult作为参数值向下查询，并展开得到的relationship结果集，得到Src或者Dest值，
		 * 4.将解析出来的Src/Dest实例id放入currentResult
		 * 5.将currentResult赋值给priorResult
		 * （三）赋值为priorResult的字符串列表，并返回。
		 */

		// （一）参数检查
		if (StringUtils.isEmpty(rootInstanceId) || StringUtils.isEmpty(path)) {
			throw new IllegalParameterException("参数检验失败！不能为空！");
		}

		// Element 0 names the root's template. Each later element is either "R" or "R.T", where R
		// is a relationship type and T is an optional item template, or "T.R". A path made only of
		// slashes, such as "/", splits into zero elements, so the root check and the loop are both
		// skipped and the root id alone is returned.
		String[] elementTypes = path.split("/");

		// 检查第一个模板代码是否为rootInstanceId的模板代码或父代码
		if (elementTypes.length >= 1) {
			Instance tempInst = getInstanceById(GlobalDataRegion.INSTANCE, rootInstanceId);
			if (tempInst == null) {
				throw new IllegalParameterException("参数无效！根据参数配置项id：" + rootInstanceId + "查找不到配置项！");
			}

			// A relationship-type code is not accepted as the first element, because only
			// getTemplateByCode is consulted here.
			Template elementTemplate = modelService.getTemplateByCode(elementTypes[0]);
			if (elementTemplate == null) {
				throw new IllegalParameterException("参数无效！引用路径不正确！根据配置项类型code" + elementTypes[0] + "查找不到配置项类型！");
			}
			Template rootTemplate = modelService.getTemplateByCode(tempInst.getTemplateCode());

			// The root's template path must begin with the first element's template path, so
			// subtemplates also pass. When that path is exactly "Object", the prefix is "" and any
			// root passes.
			if (!rootTemplate.getPath().startsWith("Object".equals(elementTemplate.getPath()) ? "" : elementTemplate.getPath())) {
				throw new IllegalParameterException("参数无效！参数配置项id" + rootInstanceId + "的配置项类型是" + rootTemplate.getCode() + "，而非" + elementTypes[0]);
			}
		}

		// （二）路径层层解析
		List<String> priorResult = new ArrayList<String>();
		// Ids are appended without de-duplication, so an instance reached along two routes appears
		// twice in the next level and is expanded twice.
		List<String> currentResult = new ArrayList<String>();
		// priorResult初值
		priorResult.add(rootInstanceId);

		// Starts at 1 because element 0 was used only to check the root; the walk stops early once
		// a level yields no ids.
		for (int i = 1; i < elementTypes.length; i++) {
			if (priorResult.size() <= 0) {
				break;
			}
			String[] pathType = elementTypes[i].split("\\.");
			// With no dot, the second half is null, which getRelationshipInstanceId treats as any
			// template. Two or more dots give more than two parts and fail the check below.
			if (pathType.length == 1) {
				pathType = new String[2];
				pathType[0] = elementTypes[i];
				pathType[1] = null;
			}
			// 如果格式错误抛出异常
			if (pathType.length != 2) {
				throw new IllegalParameterException(String.format("路径[%s]语法错误。未正确的使用'.'符号", path));
			}

			Template srcTemplate = checkPathTemplate(pathType[0]);

			// "R.T" follows R where the prior id is the src and keeps dests of template T. "T.R"
			// (first part not a relationship type) follows R where the prior id is the dest and
			// keeps srcs of template T.
			if (RelationshipType.isTypeOf(srcTemplate.getPath())) {
				for (String priorInstanceId : priorResult) {
					Relationship[] rs = getRelationshipByQuery(GlobalDataRegion.INSTANCE, srcTemplate.getCode(), new QueryRequest(new QueryCondition("src", priorInstanceId)));

					//获取关系的目标元素
					getRelationshipInstanceId(rs, "dest", pathType[1], currentResult);
				}
			} else {
				for (String priorInstanceId : priorResult) {
					Template rt = checkPathTemplate(pathType[1]);
					Relationship[] rs = getRelationshipByQuery(GlobalDataRegion.INSTANCE, rt.getCode(), new QueryRequest(new QueryCondition("dest", priorInstanceId)));

					//获取关系的来源元素
					getRelationshipInstanceId(rs, "src", pathType[0], currentResult);
				}
			}
			// The new level replaces the old one; currentResult is cleared so it can collect the
			// next level.
			priorResult.clear();
			priorResult.addAll(currentResult);
			currentResult.clear();
		}
		// Holds the ids of the last level reached, and is empty if any level found no
		// relationships.
		return priorResult.toArray(new String[0]);
	}

	private Template checkPathTemplate(String templateCode) {
		// Item template codes are tried first; only if none matches is the code mapped through
		// ReferenceMap to a relationship type. Either result is returned as a Template.
		Template result = modelService.getTemplateByCode(templateCode);

		if (result == null) {
			// 是否为关系类
			String relationshipCode = ReferenceMap.getDefault().getRelationshipTypeCode(templateCode);
			if (relationshipCode != null) {
				result = modelService.getRelationshipTypeByCode(relationshipCode);
			}
		}

		if (result == null) {
			throw new ExprInvalidException(String.format("表达式中的[%s]即不是配置类编码也不是关系类编码", templateCode));
		}
		return result;
	}

	/**
	 * 获取指定关系的指定字段的值.
	 *
	 * @param rs 关系数组
	 * @param srcOrDest src:来源元素。dest:目标元素
	 * @param templateCode 类型。如果为空则取任意类型的元素
	 * @param result 输出结果
	 */
	private void getRelationshipInstanceId(Relationship[] rs, String srcOrDest, String templateCode, List<String> result) {
		if (rs == null) {
			return;
		}

		// A null code or "Object" (ignoring case) skips filtering, so no peer instance is loaded.
		if (templateCode == null || templateCode.equalsIgnoreCase("Object")) {
			for (Relationship r : rs) {
				result.add((String) r.getValues().get(srcOrDest).getValue());
			}
			return;
		}

		// For other codes each peer is loaded from the global region. Missing peers are dropped. A
		// template code that matches ignoring case is kept; otherwise the peer is kept only if
		// ModelUtil.isTypeOf finds its template under the requested one.
		Template template = checker.checkTemplateByCode(templateCode);
		for (Relationship r : rs) {
			String instId = (String) r.getValues().get(srcOrDest).getValue();
			Instance inst = getInstanceById(GlobalDataRegion.INSTANCE, instId);
			if (inst == null) {
				continue;
			}
			if (!templateCode.equalsIgnoreCase(inst.getTemplateCode())) {
				Template instTemplate = checker.checkTemplateByCode(inst.getTemplateCode());
				if (!ModelUtil.isTypeOf(instTemplate.getPath(), template.getPath())) {
					continue;
				}
			}

			result.add((String) r.getValues().get(srcOrDest).getValue());
		}
	}

	public String saveInstance(InstanceSource source, Instance instance, Relationship[] relationships) {

		checkParam(instance, source);

		// Relationship templates are rejected here so that relationships go only through
		// saveRelationship.
		Template template = checker.checkTemplateByCode(instance.getTemplateCode());
		if (RelationshipType.isTypeOf(template.getPath()))
			throw new IllegalParameterException("无法通过saveInstance提交关系");
		InstanceOperResult result = instanceFacade.saveInstance(converter.toInstance(instance, relationships), relationships, source);

		// 如果当前对象里的关系没有设置src和dst的话，以result的instanceId替换为src和dst
		if (relationships != null) {
			for (Relationship rs : relationships) {
				// 检查src，dest两个值是否都没有值，没有值则忽略该关系保存
				boolean isSrcEmpty = rs.getSrc() == null || "".equals(rs.getSrc());
				boolean isDestEmpty = rs.getDest() == null || "".equals(rs.getDest());
				if (isSrcEmpty && isDestEmpty) {
					continue;
				}

				if (isSrcEmpty) {
					rs.setSrc(result.getInstanceId());
				}
				if (isDestEmpty) {
					rs.setDest(result.getInstanceId());
				}
				// Each relationship goes through saveRelationship, so it is validated again and
				// must use a relationship template.
				saveRelationship(source, rs);
			}
		}
		return result.getInstanceId();
	}

	public String saveRelationship(InstanceSource source, Relationship relationship) {
		checkParam(relationship, source);
		Template template = checker.checkTemplateByCode(relationship.getTemplateCode());
		if (!RelationshipType.isTypeOf(template.getPath()))
			throw new IllegalParameterException("无法通过saveRelationship提交配置项");
		// An unnamed relationship takes its type's name.
		if (relationship.getName() == null)
			relationship.setName(template.getName());
		try {
			return instanceFacade.saveInstance(converter.toInstance(relationship, null), null, source).getInstanceId();
		} catch (RuntimeException err) {
			// A save error whose message names the foreign-key constraint on dest or on src is
			// turned into ObjectNotFoundException for that end. Any other error is rethrown
			// unchanged.
			if (err.getMessage() != null) {
				if (err.getMessage().contains("FK_REAL_RS_DEST"))
					throw ObjectNotFoundException.createInstanceNotFound(relationship.getDest());
				if (err.getMessage().contains("FK_REAL_RS_SRC"))
					throw ObjectNotFoundException.createInstanceNotFound(relationship.getSrc());
			}
			throw err;
		}
	}

	private void checkParam(BaseObject inst, InstanceSource instSrc) {
		// The checks run in this order, so only the first failing field is reported.
		if (inst == null)
			throw new DataInvalidException("配置项实例不允许为空。");

		if (instSrc == null)
			throw new DataInvalidException("配置项来源信息不允许为空。");
		if (StringUtils.isEmpty(inst.getTemplateCode())) {
			throw new DataInvalidException("配置项类型标识不允许为空。");
		}
		if (StringUtils.isEmpty(instSrc.getSrcSys())) {
			throw new DataInvalidException("配置项来源系统不允许为空。");
		}
		if (StringUtils.isEmpty(instSrc.getSrcId())) {
			throw new DataInvalidException("配置项来源标识不允许为空。");
		}

	}

	public boolean removeInstanceSource(InstanceSource source) {
		// Returns true when the facade reports any result type other than TYPE_NONE, meaning
		// something was removed.
		return instanceFacade.removeInstanceSource(source).getType() != InstanceOperResult.TYPE_NONE;
	}

	public Object getExtraDataTypeValue(String dataTypeCode, AttributeParamSet attrParam, Object value, String getType) {
		return ServerDataTypeFactory.getDefault().loadFromSource(dataTypeCode, attrParam, value, getType);
	}

	public Relationship[] getRelationshipByField(String typeCodeOrId, String srcId, String destId) {
		// At least one end is required. When both are given, both conditions go into the same
		// request. The query always runs on the global region.
		if (srcId == null && destId == null)
			throw new IllegalArgumentException("按字段查询关系时，不允许srcId与destId同时为null");
		QueryRequest request = new QueryRequest();
		if (srcId != null)
			request.addCondition(new QueryCondition("src", srcId));
		if (destId != null)
			request.addCondition(new QueryCondition("dest", destId));
		return getRelationshipByQuery(GlobalDataRegion.INSTANCE, typeCodeOrId, request);
	}

	public Relationship[] getRelationshipByImpactSrc(DataRegion region, String instanceId) {
		List<Relationship> result = new ArrayList<Relationship>();
		// An instance impacts others as the src of src-to-dest types and as the dest of
		// dest-to-src types. getRelationshipByImpactDest below mirrors both lookups.
		String[] typeCodes = ImpactRelationshipParams.getDefault().getSrcToDestTypeCode();
		getRelationship(result, typeCodes, instanceId, null);
		typeCodes = ImpactRelationshipParams.getDefault().getDestToSrcTypeCode();
		getRelationship(result, typeCodes, null, instanceId);
		return result.toArray(new Relationship[0]);
	}

	private void getRelationship(List<Relationship> result, String[] typeCodes, String srcId, String destId) {
		// A null list of type codes adds nothing; otherwise matches are appended type by type in
		// list order.
		if (typeCodes == null)
			return;
		for (String typeCode : typeCodes) {
			Relationship[] rts = getRelationshipByField(typeCode, srcId, destId);
			if (rts != null) {
				for (Relationship rt : rts) {
					result.add(rt);
				}
			}
		}
	}

	public Relationship[] getRelationshipByImpactDest(DataRegion region, String instanceId) {
		List<Relationship> result = new ArrayList<Relationship>();
		String[] typeCodes = ImpactRelationshipParams.getDefault().getSrcToDestTypeCode();
		getRelationship(result, typeCodes, null, instanceId);
		typeCodes = ImpactRelationshipParams.getDefault().getDestToSrcTypeCode();
		getRelationship(result, typeCodes, instanceId, null);
		return result.toArray(new Relationship[0]);
	}

	public String[] getInstanceImpactDestIds(DataRegion region, String instanceId) {
		List<String> result = new LinkedList<String>();
		Queue<ImpactTree.Node> queue = new LinkedList<ImpactTree.Node>();
		ImpactTree tree = new ImpactTree(instanceId);
		queue.add(tree.getRoot());
		while (!queue.isEmpty()) {
			ImpactTree.Node currInst = queue.poll();
			String currInstId = currInst.getId();
			// Removing the id before adding it again moves an id that is met again to the end.
			// Each id appears once and is ordered by its last visit. A cycle of impact
			// relationships makes ImpactTree.Node.add throw ImpactCircuitException.
			result.remove(currInstId);
			result.add(currInstId);
			// Each relationship's other end, found with getPeer, becomes a child of the current
			// tree node, and that child is enqueued. For example, if A impacts C and B, and B
			// impacts C: visiting A gives [A], then C gives [A,C], then B gives [A,C,B], and C
			// again gives [A,B,C], which is returned as [B,C].
			Relationship[] relationships = getRelationshipByImpactSrc(region, currInstId);
			if (relationships != null) {
				for (Relationship rs : relationships) {
					String peerInstId = rs.getPeer(currInstId);
					queue.add(currInst.add(peerInstId));
				}
			}
		}
		// The starting instance is taken out of the result, so only the other affected ids are
		// returned.
		result.remove(instanceId);
		return result.toArray(new String[0]);
	}

	@Override
	public int[] deleteInstance(String[] instIds) {
		return instanceFacade.deleteInstanceByIds(instIds);
	}

	@Override
	public int[] auditInstance(String instId, String cascadeAuditType, int versionTraceAble) {
		// Audits by id by loading the real copy and applying it with the given cascade type and
		// version-trace flag.
		return instanceFacade.applyInstance(instanceFacade.loadRealInstance(instId), cascadeAuditType, versionTraceAble);
	}

	@Override
	public int[] auditInstance(Instance real, String cascadeAuditType, int versionTraceAble) {
		// The API instance is converted without relationships before it is applied.
		return instanceFacade.applyInstance(converter.toInstance(real, null), cascadeAuditType, versionTraceAble);
	}

	public void discardInstanceChange(String instId) {
		// Pending changes are discarded by deleting the real copy loaded by id.
		instanceFacade.deleteRealInstance(instanceFacade.loadRealInstance(instId));
	}

	@Override
	public void updateInstanceApplyStatus(String instanceId, InstanceApplyStatus applyStatus) {
		// Only the status's code is passed to the facade.
		instanceFacade.updateInstanceApplyStatus(instanceId, applyStatus.getCode());
	}

	// CMDB服务是否可用
	@Override
	public boolean isServiceAvaliable() {
		// Reads the static start flag kept by CoreDBRunningStateManager.
		return CoreDBRunningStateManager.startOk;
	}

	public String getRelationshipDestDisplayName(String rtTypeCode, String srcId) {
		// The facade's raw display name is passed through InstanceBean.convertDisplayName, as in
		// getInstanceDisplayName below.
		return InstanceBean.convertDisplayName(instanceFacade.getRelationshipDestDisplayName(rtTypeCode, srcId));
	}

	public String getInstanceDisplayName(String instanceId) {
		return InstanceBean.convertDisplayName(instanceFacade.getInstanceDisplayName(instanceId));
	}

}
