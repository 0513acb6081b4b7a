/*
 * Declares the instance contract around Instance and Templet objects. Many reads and writes come
 * as a plain method and a twin with Real in its name that takes the same arguments, so the caller
 * picks the variant by name. Writes are split into instance-level and record-level calls, several
 * with overloads that add parent templets or the old attribute list. Further groups cover
 * identifiers and display names, audit counts and status changes, and merge records that link a
 * source instance to a target.
 */
package com.callaria.coredb.dao;

import com.callaria.cmdb.api.data.Relationship;
import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.AttributeForDb;
import com.callaria.coredb.entity.AttributeValueMergeInfo;
import com.callaria.coredb.entity.ImpactType;
import com.callaria.coredb.entity.InstKey;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.InstanceMergeInfo;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.integrity.entity.Keys;

import java.util.List;
import java.util.Map;

/**
 * 对象实例DAO
 */

public interface InstanceDao {

	public void insertInstance(Instance instance);

	/**
	 * Takes the same Instance as insertRecord but returns the AttributeForDb list instead of
	 * writing.
	 */
	public List<AttributeForDb> insertRecordPreProcess(Instance instance);

	public void insertRecord(Instance instance);

	public void insertRecord(Instance instance, Templet[] parentTemplets);

	/**
	 * Counterpart of insertRecordPreProcess for updates, also taking the old attribute list that
	 * updateInstance and updateRecord take.
	 */
	public List<AttributeForDb> updateRecordPreProcess(Instance instance, List<Attribute> oldAttributeList);

	public void updateInstance(Instance instance, List<Attribute> oldAttributeList);

	public void updateInstanceCtrlInfo(Instance instance);

	public void updateInstanceRealStatus(String instanceId, String instanceRealStatus);

	public void updateRecord(Instance instance, List<Attribute> oldAttributeList);

	public void updateIdentifier(Instance instance);

	/**
	 * 根据模板及标识查询实例是否存在
	 */
	boolean identifierExists(Instance instance);

	/**
	 * selectRealInstance and selectChangedRealInstance accept the same Instance, PageInfoWrapper
	 * and pageDataOnly arguments.
	 */
	public List<Instance> selectInstance(Instance instance, PageInfoWrapper pageInfoWrapper, boolean pageDataOnly);

	/**
	 * Only instances of the instance's own templet, from the real table when isReal is set.
	 */
	public List<Instance> selectSelfInstance(Instance instance, PageInfoWrapper pageInfoWrapper, boolean forceEqual, boolean isReal);

	/**
	 * Takes a list of id strings instead of a query Instance; selectSimpleRealInstance has the
	 * same signature.
	 */
	public List<Instance> selectSimpleInstance(List<String> idList);

	public List<Instance> selectSimpleRealInstance(List<String> idList);

	public void deleteInstance(Instance instance);

	public void deleteRecord(Instance instance);

	public Instance getInstance(Instance instance);

	public void transferRecord(Instance instance);

	public void updateInstanceTemplet(Instance instance);

	public List<Instance> loadAutoGenIdentifierInsts(Templet templet, PageInfoWrapper pageInfoWrapper);

	public List<Instance> loadRealAutoGenIdentifierInsts(Templet templet, PageInfoWrapper pageInfoWrapper);

	public void deleteInstanceByTemplet(Templet templet);

	/**
	 * Both count methods return a map from String key to Integer count; the second takes a group
	 * type and an isReal flag instead of an attribute id.
	 */
	Map<String, Integer> queryInstanceCountByType(Templet parent, String attributeId);

	Map<String, Integer> queryInstanceCountByTypeAndQuery(Templet templet, String groupType, boolean isReal);

	void updateDisplayName(Instance instance);

	/**
	 * Unlike loadAutoGenIdentifierInsts, this paged load adds a oneLevel flag.
	 */
	public List<Instance> loadAutoGenDisplayNameInsts(Templet templet, PageInfoWrapper pageInfoWrapper, boolean oneLevel);

	void batchUpdateDisplayName(Templet templet);

	public void insertSimpleRecord(Instance instance);

	public void deleteSimpleRecord(Instance instance);

	/**
	 * 根据标识获得实例
	 */
	public Instance loadInstanceByIdentifier(String identifier);

	public Instance loadRealInstanceByIdentifier(String identifier);

	/**
	 * The only lookup here that takes a Relationship array and a Keys value besides the query
	 * Instance.
	 */
	public Instance loadRealInstance(Instance queryInstance, Relationship[] relationships, Keys keys);

	public Instance getRealInstance(Instance instance);

	public List<Instance> selectRealInstance(Instance instance, PageInfoWrapper pageInfoWrapper, boolean pageDataOnly);

	public List<Instance> selectChangedRealInstance(Instance instance, PageInfoWrapper pageInfoWrapper, boolean pageDataOnly);

	public void deleteRealRecord(Instance instance);

	public void deleteRealInstance(Instance instance);

	public void insertRealInstance(Instance instance);

	public void insertRealRecord(Instance instance);

	public void insertRealRecord(Instance instance, Templet[] parentTemplets);

	public void updateRealInstance(Instance instance, List<Attribute> oldAttributeList);

	public void updateRealRecord(Instance instance, List<Attribute> oldAttributeList);

	public void deleteRealInstanceByTemplet(Templet templet);

	/**
	 * Both audit counts are grouped into a map of key to count, narrowed by the extra SQL.
	 */
	public Map<String, Integer> selectInstanceCountOfNotAudited(String extQuerySql);

	public Map<String, Integer> selectInstanceCountOfAudited(String fileId);

	public boolean checkNeedCascadeAuditOrNot(String instanceId);

	public List<String> selectAffectedCiIdByImpactType(String instanceId, ImpactType impactType);

	public List<String> selectRelationalCiIdentifiersOfnew(String identifier);

	public Instance loadInstanceById(String instanceId);

	public Instance loadRealInstanceById(String instanceId);

	/**
	 * Shorter overload of the eight-argument updateInstanceStatus below; both report their outcome
	 * as a boolean.
	 */
	boolean updateInstanceStatus(String instanceId, int tableType, int statusType, int applyCode, String changeStatus);

	/**
	 * selectValidCiIds and filterCiIdsOfNew both map an array of instance ids to a String array.
	 */
	String[] selectValidCiIds(String[] instIds);

	String[] filterCiIdsOfNew(String[] instIds);

	/**
	 * checkOldStatus and updateChgUser decide whether the old status is checked and whether the
	 * change person is set to userId (or the current user).
	 */
	public boolean updateInstanceStatus(String instanceId, int tableType, int statusType, int applyCode, String changeStatus, boolean checkOldStatus, boolean updateChgUser, String userId);

	String getInstanceTempletId(String instanceId);

	/**
	 * An InstanceMergeInfo is looked up by source or target id, and its merge id is what
	 * getAttributeValueMergeInfo, deleteInstanceMergeInfo and the status updates take; the
	 * attribute-value insert, read and update all carry includeUniqueIdentifier.
	 */
	void insertInstMergeInfo(InstanceMergeInfo instanceMergeInfo);

	void insertAttributeValueMergeInfo(AttributeValueMergeInfo attributeValueMergeInfo, boolean includeUniqueIdentifier);

	InstanceMergeInfo getInstMergeInfoBySrcId(String srcInstId);

	InstanceMergeInfo getLastInstMergeInfoBySrcId(String instanceId);

	InstanceMergeInfo getLastInstMergeInfoByTgtId(String instanceId);

	public List<AttributeValueMergeInfo> getAttributeValueMergeInfo(String instanceMergeId, boolean includeUniqueIdentifier);

	public String getInstanceMergeId(String srcId, String tgtId);

	public String getInstanceMergeId(String instanceId);

	public void updateAttributeValueMergeInfo(AttributeValueMergeInfo attributeValueMergeInfo, boolean includeUniqueIdentifier);

	void deleteInstanceMergeInfo(String instanceMergeId);

	/**
	 * updateInstanceMergeInfo_r2a and updateInstanceMergeInfo_a2r take only the merge id.
	 */
	void updateInstanceMergeInfo_r2a(String instanceMergeId);

	void updateInstanceMergeInfo_a2r(String instanceMergeId);

	void updateAttributeValueMergeStatus(String instanceMergeId, String status);

	public String getInstanceTempletCode(String instanceId);

	int selectChangedRelationShipCount(String instanceId);

	void updateSourceStatus(Instance instance);

	public boolean isInstanceExists(String instanceId);

	public boolean checkNeedCascadeAuditDest(String instanceId);

	public String getRelationshipDestDisplayName(String rtTypeCode, String srcId);

	public String getInstanceDisplayName(String instanceId);
	
	/**
	 * Overload of getInstanceTempletId taking an int array and returning InstKey entries, where
	 * the single-id form takes and returns a String.
	 */
	public InstKey[] getInstanceTempletId(int[] instanceId);
}
