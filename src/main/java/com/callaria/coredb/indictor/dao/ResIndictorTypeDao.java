package com.callaria.coredb.indictor.dao;

import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.api.model.StateIndicatorTypeDictItem;

import java.util.List;

/**
 * 描述各种指标类型的访问操作
 * 
 */
public interface ResIndictorTypeDao {
	/**
	 * 向数据库中添加一条状态指标类型信息，例如在设计时将组件定义的指标信息更新至数据库中
	 * 
	 * @param stateIndicatorType
	 *            类型定义信息
	 */
	void insertStateIndicatorType(StateIndicatorType stateIndicatorType);

	/**
	 * 向数据库中添加一条性能指标类型信息，例如在设计时将组件定义的指标信息更新至数据库中
	 * 
	 * @param perfIndicatorType
	 *            性能指标类型定义信息
	 */

	void insertPerfIndicatorType(PerfIndicatorType perfIndicatorType);

	/**
	 * 获取指定编号的状态指标类型描述信息
	 * 
	 * @param stateIndicatorId
	 *            状态指标编号
	 * @return 类型定义信息
	 */
	StateIndicatorType selectStateIndicatorType(int stateIndicatorId);

	/**
	 * 获取指定编号的性能指标类型描述信息
	 * 
	 * @param perfIndicatorId
	 *            性能指标编号
	 * @return 类型定义信息
	 */
	PerfIndicatorType selectPerfIndicatorType(int perfIndicatorId);

	/**
	 * 更新状态指标类型信息,例如在设计时将组件定义的指标信息更新至数据库中
	 * 
	 * @param stateIndicatorType
	 */
	void updateStateIndicatorType(StateIndicatorType stateIndicatorType);

	/**
	 * 更新性能指标类型信息,例如在设计时将组件定义的指标信息更新至数据库中
	 * 
	 * @param perfIndicatorType
	 */
	void updatePerfIndicatorType(PerfIndicatorType perfIndicatorType);

	/**
	 * 删除指标类型
	 * 
	 * @param indicatorTypeId
	 */
	void deleteIndicatorType(int indicatorTypeId);

	/**
	 * 根据指标类型编码获取指标类型
	 * 
	 * @return PerfIndicatorType
	 */
	PerfIndicatorType selectPerfIndicatorTypeByCode(String code);

	/**
	 * 根据指标类型编码获取指标类型
	 * 
	 * @return StateIndicatorType
	 */
	StateIndicatorType selectStateIndicatorTypeByCode(String code);

	/**
	 * 获取某一类型的字典信息，此类型的字典为某一特定的指标服务，如性能指标，状态指标
	 * 
	 * @param stateIndicatorId
	 *            状态指标类型编号
	 */
	StateIndicatorTypeDictItem[] getIndicatorDictByType(int stateIndicatorId);

	/**
	 * 获取所有状态指标
	 * 
	 */
	List<StateIndicatorType> selectAllStateIndicatorType();

	/**
	 * 获取所有性能指标
	 * 
	 */
	List<PerfIndicatorType> selectAllPerfIndicatorType();

	/**
	 * 添加状态指标的值字典，操作流程将状态指标描述的值以映射的方式添加至数据库中
	 * 
	 * @param indicatorDict
	 */
	void insertIndicatorDict(StateIndicatorTypeDictItem indicatorDict);

	/**
	 * 更新状态指标的值字典
	 * 
	 * @param indicatorDict
	 */
	void updateIndicatorDict(StateIndicatorTypeDictItem indicatorDict);

	/**
	 * 删除状态指标的值字典
	 * 
	 * @param indicatorDict
	 */
	void deleteIndicatorDict(StateIndicatorTypeDictItem indicatorDict);

	/**
	 * Looks up state indicator types by an SQL condition in the given order; more than one may
	 * match.
	 */
	StateIndicatorType[] selectStateIndicatorType(String condition, String orderBy);

	/**
	 * Looks up performance indicator types by an SQL condition in the given order; more than one
	 * may match.
	 */
	PerfIndicatorType[] selectPerfIndicatorType(String condition, String orderBy);
}
