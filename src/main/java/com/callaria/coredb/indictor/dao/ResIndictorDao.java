package com.callaria.coredb.indictor.dao;

import com.callaria.coredb.indictor.entity.SaveStateResult;
import com.callaria.pmdb.api.data.PerfIndicatorGroup;
import com.callaria.pmdb.api.data.TimeRange;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.impl.entity.PerfIndicatorExt;
import com.callaria.pmdb.impl.entity.PerfIndicatorGroupExt;
import com.callaria.pmdb.impl.entity.StateIndicatorExt;
import com.callaria.pmdb.impl.entity.StateIndicatorHistoryExt;

/**
 * 描述具体的性能/状态数据的获取与保存
 * 
 */
public interface ResIndictorDao {
	/**
	 * 通过资源类型编号获取资源类型的主键编号
	 * 
	 * @param instanceId
	 *            配置项编号
	 * @return 返回的编号将用于定位本配置项的所有指标记录
	 */
	int getResObjectId(String instanceId);

	/**
	 * 保存描述某个资源的某一个性能指标组的数据
	 * 
	 * @param groupExt
	 *            性能指标组数据
	 * @param typeGroup
	 *            性能指标类型组
	 * @param indicatorTypes
	 *            性能指标类型定义信息
	 */
	void savePerfIndicatorGroup(PerfIndicatorGroupExt groupExt, PerfIndicatorTypeGroup typeGroup,
			PerfIndicatorType[] indicatorTypes);

	/**
	 * 通过资源实例编号与时间范围获取性能数据
	 * 
	 * @param resInstId
	 *            资源实例编号
	 * @param perfIndicatorGroup
	 *            表示要获取的性能指标组信息，通过此参数来表达获取的指标数据内容
	 * @param perfIndicatorTypes
	 *            性能数据指标描述信息
	 * @param time
	 *            要获取数据的时间范围
	 * @return 性能数据将分组的形式描述于PerfIndicatorGroup 对象中，每一组指标都将被性能数据指标列表描述
	 */
	PerfIndicatorGroup[] getInstancePerfIndicatorGroup(String resInstId, PerfIndicatorTypeGroup perfIndicatorGroup,
			PerfIndicatorType[] perfIndicatorTypes, TimeRange time);

	/**
	 * 获取某个单一性能指标在一段时间范围内的数据历史情况
	 * 
	 * @param resInstId
	 *            资源实例编号
	 * @param perfIndicatorId
	 *            性能指标编号
	 * @param perfIndicatorGroupId
	 *            性能指标组编号(非必须)
	 * @param time
	 *            时间范围
	 * @return {@link PerfIndicatorExt}
	 */
	PerfIndicatorExt[] getInstancePerfIndicator(String resInstId, String perfIndicatorId, int perfIndicatorGroupId,
			TimeRange time);

	/**
	 * 将描述资源状态的部分指标数据保存至数据库
	 * 
	 * @param indictorExt
	 *            状态指标数据
	 * @return 指标存储的存储结果
	 */
	SaveStateResult saveInstanceStateIndicator(StateIndicatorExt indictorExt);

	/**
	 * 通过资源实例编号与时间范围获取状态数据
	 * 
	 * @param resInstId
	 *            目标实例
	 * @param dictId
	 *            数据字典编号
	 * @param time
	 *            时间范围
	 * @return 状态数据及描述
	 */
	StateIndicatorHistoryExt[] getInstanceStateIndicator(String resInstId, int dictId, TimeRange time);

}
