package com.callaria.pmdb.api.service;

import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.pmdb.api.data.AlertNode;
import com.callaria.pmdb.api.data.PerfIndicator;
import com.callaria.pmdb.api.data.PerfIndicatorGroup;
import com.callaria.pmdb.api.data.StateIndicator;
import com.callaria.pmdb.api.data.StateIndicatorHistory;
import com.callaria.pmdb.api.data.TimeRange;

/**
 * Services are looked up by SERVICE_NAME, so the name must match the one the factory passes to
 * RMI.
 */
public interface PMDBDataService {
	/**
	 * Used by PMDBServiceFactory as the RMI name when no local implementation is found.
	 */
	String SERVICE_NAME = "pmdb.dataService";

	/**
	 * 查询实例止状态值的历史数据
	 * 
	 * @param instanceId
	 *            实例ID
	 * @param stateCode
	 *            状态指标标识，null代表所有指标
	 * @param timeRange
	 *            时间范围
	 * @return 状态历史数据
	 */
	StateIndicatorHistory[] getInstanceStateHistory(String instanceId, String stateCode, TimeRange timeRange);

	/**
	 * 查询实例的性能指标数据
	 * 
	 * @param instanceId
	 *            实例ID
	 * @param perfGroupCode
	 *            性能指标分组标识，null代表所有指标组
	 * @param perfCode
	 *            指标标识，null代表所有指标，否则指定指标的单个数据
	 * @param timeRange
	 *            时间范围
	 * @return 性能指标数据序列
	 */
	PerfIndicator[] getInstancePerfIndicator(String instanceId, String perfGroupCode, String perfCode, TimeRange timeRange);

	/**
	 * 查询实例的性能指标组数据
	 * 
	 * @param instanceId
	 *            实例ID
	 * @param perfGroupCode
	 *            性能指标分组标识，null代表所有指标组
	 * @param timeRange
	 *            时间范围
	 * @return 性能指标数据序列
	 */
	PerfIndicatorGroup[] getInstancePerfIndicatorGroup(String instanceId, String perfGroupCode, TimeRange timeRange);

	/**
	 * 保存实例性能指标
	 * 
	 * @param instance
	 *            实例指定
	 * @param group
	 *            实例指标数据
	 */
	void savePerfIndicatorGroup(InstanceSource instance, PerfIndicatorGroup group);
	
	/**
	 * 保存实例状态指标
	 * 
	 * @param instance
	 *            实例指定
	 * @param value
	 *            实例指标数据
	 */
	void saveStateIndicator(InstanceSource instance, StateIndicator value);

	/**
	 * 获取实例活动告警的根源
	 * @param instanceId 实例ID
	 * @param alertId 告警ID
	 * @return 实例在由alertId推导关联关系所构成的树节点根
	 */
	AlertNode getInstanceAlertCause(String instanceId, int alertId);

}
