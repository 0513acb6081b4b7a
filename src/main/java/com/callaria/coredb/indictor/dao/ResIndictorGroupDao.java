package com.callaria.coredb.indictor.dao;

import com.callaria.coredb.indictor.merge.ETLMetaData;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.impl.entity.PerfIndicatorTypeGroupExt;

import java.util.List;

/**
 * 管理指标组的持久化存储
 * 
 */
public interface ResIndictorGroupDao {
	/**
	 * 获取由 groupId 指定的性能指标组描述信息
	 * 
	 * @param groupId
	 *            组编号
	 * @return 若编号无效，则返回null
	 */
	PerfIndicatorTypeGroup selectPerfIndicatorTypeGroup(String groupId);

	/**
	 * Looks up a performance indicator group by its code rather than its id.
	 */
	PerfIndicatorTypeGroup selectPerfIndicatorTypeGroupByCode(String code);

	/**
	 * 删除由 groupId 指定的性能指标组
	 * 
	 * @param groupId
	 *            组编号
	 */
	void deletePerfIndicatorTypeGroup(String groupId);

	/**
	 * 将 perfIndicatorTypeGroup 描述的性能组保存至数据库
	 * 
	 * @param perfIndicatorTypeGroup
	 *            性能指标组描述信息
	 */
	void insertPerfIndicatorTypeGroup(PerfIndicatorTypeGroup perfIndicatorTypeGroup);

	/**
	 * 将更新由 perfIndicatorTypeGroup 描述的性能组至数据库
	 * 
	 * @param perfIndicatorTypeGroup
	 *            性能指标组标识信息
	 */
	void updatePerfIndicatorTypeGroup(PerfIndicatorTypeGroup perfIndicatorTypeGroup);

	/**
	 * 将指定的指标从组中移除
	 * 
	 * @param groupId
	 *            组编号
	 * @param type
	 *            指标类型编号
	 */
	void deletePerfIndicatorTypeFromGroup(String groupId, int type);

	/**
	 * 将指定的多个指标从组中移除
	 * 
	 * @param groupId
	 *            组编号
	 * @param typeList
	 *            指标类型编号列表
	 */
	void deletePerfIndicatorTypeFromGroup(String groupId, List<Integer> typeList);

	/**
	 * 将指定的指标添加至指标组中
	 * 
	 * @param groupId
	 *            组编号
	 * @param type
	 *            指标类型编号
	 * 
	 */
	void insertPerfIndicatorTypeToGroup(String groupId, int type);

	/**
	 * 将指定的多个指标添加至指标组中
	 * 
	 * @param groupId
	 *            组编号
	 * @param typeList
	 *            指标类型编号列表
	 * 
	 */
	void insertPerfIndicatorTypeToGroup(String groupId, List<Integer> typeList);
	
	
	/**
	 * 获取由 groupId 指定的性能指标组内所有的性能指标类型描述信息
	 * 
	 * @param groupId
	 *            组编号
	 * @return PerfIndicatorType[]
	 */
	PerfIndicatorType[] selectPerfIndicatorTypes(String groupId);
	
	/**
	 * Returns every performance indicator group with its extended data.
	 */
	List<PerfIndicatorTypeGroupExt> selectAllPerfIndicatorTypeGroup();

	/**
	 * Returns all stored ETL metadata records.
	 */
	List<ETLMetaData> selectAllETLMetadata();

	/**
	 * Writes the given ETL metadata record back to storage.
	 */
	void updateETLMetadata(ETLMetaData etlMetadata);

	/**
	 * Renames the column in tableName that belongs to indicator src so it matches indicator
	 * current.
	 */
	void renameColumn(String tableName, PerfIndicatorType src, PerfIndicatorType current);

	/**
	 * Renames the storage table of oldGroup under projectName so it matches newGroup.
	 */
	void renameTable(String projectName, PerfIndicatorTypeGroup oldGroup,PerfIndicatorTypeGroup newGroup);

	/**
	 * Looks up groups by name and description; an array is returned because more than one group
	 * may match.
	 */
	PerfIndicatorTypeGroup[] selectPerfIndicatorTypeGroup(String groupName, String groupDescription);
}
