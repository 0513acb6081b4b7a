package com.callaria.coredb.indictor.dao;

import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;

/**
 * 管理对模板配置的支持 用于为资源类型/模板绑定一个指标组
 * 
 */
public interface ResClassIndictorDao {
	/**
	 * 获取由某个模板编号定义的所有性能指标组配置
	 * 
	 * @param templetId
	 *            模板编号
	 * @return 所有性能指标组配置信息将存放于若干 PerfIndicatorTypeGroup 对象中
	 */
	PerfIndicatorTypeGroup[] selectTempletPerfIndicatorTypeGroup(String templetId);

	/**
	 * 获取由模板定义的所有状态指标配置
	 * 
	 * @param templetId
	 *            模板编号
	 * @return 所有状态指标信息将描述于若干 StateIndicatorType 对象中
	 */
	StateIndicatorType[] selectTempletStateIndicatorType(String templetId);

	/**
	 * 将由 groupId 指定的性能指标组从模板中移除
	 * 
	 * @param templetId
	 *            模板编号
	 * @param groupId
	 *            指标组编号
	 */
	void deletePerfIndicatorGroupFromTemplet(String templetId, String groupId);

	/**
	 * 将由 typeId 指定的状态指标从模板中移除
	 * 
	 * @param templetId
	 *            模板编号
	 * @param typeId
	 *            类型编号
	 */
	void deleteStateIndicatorGroupFromTemplet(String templetId, int typeId);

	/**
	 * 将由 groupId 指定的性能指标组添加至模板配置中
	 * 
	 * @param templetId
	 *            模板编号
	 * @param groupId
	 *            指标组编号
	 */
	void insertPerfIndicatorGroupToTemplet(String templetId, String groupId);

	/**
	 * 将由 typeId 指定的状态指标添加至模板配置中
	 * 
	 * @param templetId
	 *            模板编号
	 * @param typeId
	 *            类型编号
	 */
	void insertStateIndicatorGroupToTemplet(String templetId, int typeId);
}
