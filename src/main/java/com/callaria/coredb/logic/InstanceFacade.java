/*
 * Declares the instance-level operations of the core database. It covers loading and querying
 * instances by id, identifier, barcode, key attributes, template or search condition, and changing
 * them through insert, update, delete, save, apply, transfer and merge calls. Many queries come in
 * pairs, a plain form and a Real form with matching arguments, so a caller must choose which of
 * the two sets it reads. Write operations come as overload ladders that add applyNow and then
 * versionTracable. The interface fixes only signatures; all behavior lies in its implementations.
 */
package com.callaria.coredb.logic;

import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.error.ExprInvalidException;
import com.callaria.cmdb.api.error.UniqueViolationException;
import com.callaria.cmdb.impl.entity.InstanceOperResult;
import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.ImpactType;
import com.callaria.coredb.entity.InstKey;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.ProcCIRelate;
import com.callaria.coredb.entity.ReferenceDataValue;
import com.callaria.coredb.entity.SearchCondition;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.integrity.entity.Keys;
import com.callaria.module.beantrace.bean.TracedResult;

import java.util.List;
import java.util.Map;

/**
 * 本接口定义了实例的业务逻辑接口
 */
public interface InstanceFacade {
	Instance getInstance(String instanceId);

	Instance loadInstance(String instanceId);

	Instance loadInstanceByIdentifier(String ciId);

	Instance loadRealInstanceByIdentifier(String ciId);

	/**
	 * The one-argument form leaves the queryProperties choice to the implementation, and the Real
	 * variants follow the same pairing.
	 */
	List<Instance> queryInstance(List<String> identifiers);

	List<Instance> queryRealInstance(List<String> identifiers);
	
	List<Instance> queryInstance(List<String> identifiers,boolean queryProperties);
	
	List<Instance> queryRealInstance(List<String> identifiers,boolean queryProperties);

	List<Instance> queryInstance(Instance ins, PageInfoWrapper pageInfo);
	
	/**
	 * 按条件查询实例数据
	 * @param ins 条件
	 * @param pageInfo 分页信息
	 * @param fillAttributeDefine 是否填充属性定义
	 */
	List<Instance> queryInstance(Instance ins, PageInfoWrapper pageInfo,boolean fillAttributeDefine);

	/**
	 * Takes the same template code and parameter map as queryInstanceCount, so that count can size
	 * the paging for this query.
	 */
	List<Instance> queryInstance(String templetCode,
			Map<String, Object> queryParams, PageInfoWrapper pageInfo);
	
	int queryInstanceCount(String templetCode, Map<String, Object> queryParams);
	
	List<TracedResult> queryInstanceTraceHistory(String templetCode, String objectId);

	Instance loadByBarcode(String barcode);

	Instance loadByKeyAttrs(String templetCode, Map<String, Object> queryParams);

	List<Instance> queryByTempletId(String templetId, PageInfoWrapper pageInfo);

	List<Instance> queryTargetsByReferId(String referId);

	Instance querySourceByReferId(String referId);

	List<Instance> queryTargetsByRefer(ReferenceDataValue refer);

	List<Instance> querySourcesByRefer(ReferenceDataValue refer);

	List<Instance> queryRealTargetsByRefer(ReferenceDataValue refer);

	List<ReferenceDataValue> queryReferences(String sourceId, String targetId);

	Map<String, Integer> queryInstanceCountByType(Templet templet,
			String conditionSql);

	Map<String, Integer> queryInstanceCountByTypeAndQuery(String templetCode,
			String rootNodeId, boolean queryNext, SearchCondition condition);

	/**
	 * Callers must handle ExprInvalidException and UniqueViolationException here and in the
	 * applyNow overload; the three-argument insert overload declares neither.
	 */
	Instance insertInstance(Instance in) throws ExprInvalidException,
			UniqueViolationException;

	boolean updateInstance(Instance in) throws ExprInvalidException,
			UniqueViolationException;

	/**
	 * 删除实例
	 * 
	 * @param instanceId
	 * @return 返回删除结果
	 */
	boolean deleteInstance(String instanceId);

	/**
	 * 删除实例（支持批量删除）
	 * 
	 * @param instanceIds
	 * @return 返回删除失败的下标
	 */
	int[] deleteInstanceByIds(String[] instanceIds);

	/**
	 * Returns an int array like deleteInstanceByIds, and its flag overloads below take applyNow
	 * and versionTracable in the same order.
	 */
	int[] deleteInstanceByTempletId(String templetId);
	
	/**
	 * 删除实例（支持批量删除）
	 * 
	 * @param instanceIds
	 * @return 返回删除失败的下标
	 */
	int[] deleteInstanceByIds(String[] instanceIds,boolean applyNow);
	/**
	 * applyNow and versionTracable choose whether the delete is applied at once and traced as a
	 * version; the shorter overloads use the implementation's defaults.
	 */
	int[] deleteInstanceByIds(String[] instanceIds,boolean applyNow,boolean versionTracable);
	
	int[] deleteInstanceByTempletId(String templetId,boolean applyNow);
	int[] deleteInstanceByTempletId(String templetId,boolean applyNow,boolean versionTracable);
		
	
	/**
	 * applyNow applies the change at once; the expression and uniqueness checks may throw.
	 */
	Instance insertInstance(Instance instance,boolean applyNow)
	throws ExprInvalidException, UniqueViolationException;
	/**
	 * 新增实例
	 * @param instance 实例
	 * @param applyNow 是否立即应用变更
	 * @param versionTracable 是否进行版本追踪
	 */
	Instance insertInstance(Instance instance, boolean applyNow,
			boolean versionTracable);

	/**
	 * Like the one-argument update, this form declares both checked exceptions; the three-argument
	 * update below declares none.
	 */
	boolean updateInstance(Instance in,boolean applyNow) throws ExprInvalidException,
			UniqueViolationException;
	
	/**
	 * 更新实例
	 * @param instance
	 * @param applyNow 是否立即应用变更
	 * @param versionTracable 是否进行版本追踪
	 */
	boolean updateInstance(Instance instance,
			boolean applyNow, boolean versionTracable);
	
	/**
	 * The one-argument form leaves manualIdentifierReset to the implementation;
	 * updateDisplayNameReset follows the same pair pattern.
	 */
	void updateIdentifierReset(String clzId);
	void updateIdentifierReset(String clzId,boolean manualIdentifierReset);
	
	/**
	 * Same applyNow and versionTracable ladder as the batch delete, but for a single id and with a
	 * boolean result.
	 */
	boolean deleteInstance(String instanceId, boolean applyNow) ;
	
	boolean deleteInstance(String instanceId, boolean applyNow,boolean versionTracable) ;

	/**
	 * Insert, delete and query of process links each take a ProcCIRelate object rather than
	 * separate ids.
	 */
	ProcCIRelate insertProcRelate(ProcCIRelate in);

	boolean deleteProcRelate(ProcCIRelate in);

	List<ProcCIRelate> queryProcRelate(ProcCIRelate in);

	/**
	 * Returns an int code rather than a boolean; the implementation defines its values.
	 */
	int isTransfer(String instanceId, String targetTempletId);

	boolean transfer(Instance instance);

	/**
	 * Result is two-level: each Instance key maps to its own map of AttributeValue keyed by
	 * string.
	 */
	Map<Instance, Map<String, AttributeValue>> queryRelateAttrsByObjectId(
			String objectId, String[] relAttributeCodes);

 
	
	/**
	 * The shorter saveInstance overloads leave ignoreAudit, pushEvent and message to the
	 * implementation; every form returns an InstanceOperResult.
	 */
	InstanceOperResult saveInstance(Instance inst, Relationship[] rels, InstanceSource source);
	
	InstanceOperResult saveInstance(Instance inst, Relationship[] rels, InstanceSource source,
			boolean pushEvent, String message) ;
	
	InstanceOperResult saveInstance(Instance inst, Relationship[] rels, InstanceSource source, 
			boolean ignoreAudit, boolean pushEvent, String message) ;
	
	/**
	 * Returns the same InstanceOperResult type as saveInstance, so callers can handle both
	 * outcomes the same way.
	 */
	InstanceOperResult removeInstanceSource(InstanceSource source);
	
	/**
	 * 根据InstanceSource查找其对应的实例数据
	 * @param source
	 */
	List<InstanceSource> selectInstanceSource(InstanceSource source);
	
	/**
	 * 查询实例集合
	 * @param ins
	 * @param pageInfo
	 * @param fillAttributeDefine 是否填充属性定义
	 */
	List<Instance> selectRealInstance(Instance ins,PageInfoWrapper pageInfo,boolean fillAttributeDefine);
	
	/**
	 * 提交申请
	 * @param ins
	 * @return [0]:允许的总数 [1]:总数
	 */
	int[] applyInstance(Instance ins);
	/**
	 * Adds includeProcess to the one-argument form and keeps the same int array return shape as
	 * the other applyInstance forms.
	 */
	int[] applyInstance(Instance ins,boolean includeProcess);
	/**
	 * 转换提交
	 * @param ins
	 * @param message 消息
	 * @param operKind 操作类型，如:INSTANCE_OPER_INIT_IMPORT
	 * @return [0]:允许的总数 [1]:总数
	 */
	int[] applyInstance(Instance ins,String message,int operKind);
	

	Instance loadRealInstance(String objectId);

	List<Instance> selectChangedRealInstance(Instance instance,PageInfoWrapper pageInfo,boolean fillAttributeDefine);

	void deleteRealInstance(Instance instance);

	/**
	 * The audited and not-audited counts take the same extQuerySql text and both return counts
	 * keyed by string.
	 */
	Map<String, Integer> queryInstancesCountOfNotAudited(String extQuerySql);
	
	Map<String, Integer> queryInstancesCountOfAudited(String extQuerySql);

	boolean checkNeedCascadeAuditOrNot(String auxRelaCode);

	List<String> queryAffectedCiIdByImpactType(String relateCode,
			ImpactType impactType);

	List<String> selectCascadeCiIdentifiersOfnew(String deleteCiId);

	List<Instance> getApplyCascadeCis(String identifier);

	void updateDisplayNameReset(String clzId);

	void updateDisplayNameReset(String clzId,boolean manualDisplayNameReset);

	/**
	 * Overloaded by argument type: a String id gives one template id as text, while an int array
	 * gives InstKey objects.
	 */
	String getInstanceTempletId(String id);

	InstKey[] getInstanceTempletId(int[] ids);

	String getInstanceTempletCode(String id);

	/**
	 * 根据实例ID修改当前数据的审批状态
	 * @param ciId
	 * @param status
	 */
	boolean updateInstanceApplyStatus(String ciId, int status);

	void merge(String targetId, String sourceId, List<AttributeValue> conflictAttrs);

	String getInstanceMergeId(String instanceId);
	
	/**
	 * startRow and pageSize page the result; the five-argument form adds offSet, and
	 * queryRealInstance repeats both shapes.
	 */
	List<Instance> queryInstance(String templetCode,
			SearchCondition searchCondition, int startRow, int pageSize);

	List<Instance> queryInstance(String templetCode,
			SearchCondition searchCondition, int startRow, int pageSize,
			int offSet);
	
	/**
	 * 根据SearchCondition获取实例
	 * @param templetCode
	 * @param searchCondition
	 * @param startRow
	 * @param pageSize
	 */
	List<Instance> queryRealInstance(String templetCode,
			SearchCondition searchCondition, int startRow, int pageSize);
	/**
	 * 根据SearchCondition获取实例
	 * @param templetCode
	 * @param searchCondition
	 * @param startRow
	 * @param pageSize
	 * @param offSet
	 */
	List<Instance> queryRealInstance(String templetCode,
			SearchCondition searchCondition, int startRow, int pageSize,
			int offSet);

	/**
	 * 获取主实例的真实数据
	 * @param instance
	 * @param rels
	 * @param keys
	 */
	Instance queryRealInstance(Instance instance, Relationship[] rels, Keys keys);

	void checkInstanceById(String mergeId);

	String getRelationshipDestDisplayName(String rtTypeCode, String srcId);

	String getInstanceDisplayName(String instanceId);


	
}
