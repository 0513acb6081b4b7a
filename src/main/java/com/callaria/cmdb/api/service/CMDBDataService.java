package com.callaria.cmdb.api.service;

import com.callaria.cmdb.api.data.DataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceApplyStatus;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.model.AttributeParamSet;
import com.callaria.cmdb.api.model.QueryRequest;

import java.util.Map;

/**
 * CMDB数据服务。
 */
public interface CMDBDataService {
	/**
	 * RMI服务名称。
	 */
	public static final String SERVICE_NAME = "cmdb.dataService";

	/**
	 * 获取配置项信息。
	 * @param region
	 * 		CMDB区域
	 * @param id
	 * 		配置项ID
	 * @return
	 * 		配置项信息，不存在时返回null
	 */
	public Instance getInstanceById(DataRegion region, String id);

	/**
	 * 根据查询条件获取配置项列表。
	 * @param region
	 * 		CMDB区域
	 * @param parentTemplateCode
	 * 		父模板代码，检索此父模板下的实例
	 * @param queryRequest
	 * 		查询条件
	 * @return
	 * 		配置项列表
	 */
	public Instance[] getInstanceByQuery(DataRegion region, String parentTemplateCode, QueryRequest queryRequest);

	/**
	 * 根据查询条件获取配置项数量。
	 * @param region
	 * 		CMDB区域
	 * @param parentTemplateCode
	 * 		父模板代码，检索此父模板下的实例
	 * @param queryRequest
	 * 		查询条件
	 * @return
	 * 		记录数
	 */
	public int getInstanceCountByQuery(DataRegion region, String parentTemplateCode, QueryRequest queryRequest);

	/**
	 * 根据查询条件获取配置项数量--按照指定的字段分组统计
	 * @param region
	 * 		CMDB区域
	 * @param parentTemplateCode
	 * 		父模板代码，检索此父模板下的实例
	 * @param groupByCode
	 * 		按照哪个字段分组
	 * @param queryRequest
	 * 		查询条件
	 * @return
	 * 		记录数，key是对应的groupByCode字段值，value 是这一组的实例数
	 */
	public Map<String, Integer> getInstanceCountByType(DataRegion region, String parentTemplateCode, String groupByCode, QueryRequest queryRequest);

	/**
	 * 获取配置项数据源。
	 * @param region
	 * 		CMDB区域
	 * @param instanceId
	 * 		配置项ID
	 * @return
	 * 		数据源列表
	 */
	public InstanceSource[] getInstanceSourceByInstanceId(DataRegion region, String instanceId);

	/**
	 * 获取关系。
	 * @param region
	 * 		CMDB区域
	 * @param id
	 * 		关系ID
	 * @return
	 * 		关系实例
	 */
	public Relationship getRelationshipById(DataRegion region, String id);
	
	/**
	 * 根据查询条件获取关系列表。
	 * @param region
	 * 		CMDB区域
	 * @param relationshipType
	 * 		关系类型
	 * @param queryRequest
	 * 		查询条件
	 * @return
	 * 		关系实例列表
	 */
	public Relationship[] getRelationshipByQuery(DataRegion region, String relationshipType, QueryRequest queryRequest);

	/**
	 * 根据查询条件获取关系数量。
	 * @param region
	 * 		CMDB区域
	 * @param relationshipType
	 * 		关系类型
	 * @param queryRequest
	 * 		查询条件
	 * @return
	 * 		关系实例数
	 */
	public int getRelationshipCountByQuery(DataRegion region, String relationshipType, QueryRequest queryRequest);
	
	/**
	 * 根据实例的完整路径获取实例ID
	 * @param templatePath
	 * 		实例所属模板的路径
	 * @param identifier
	 * 		实例的标识
	 * @return
	 * 		实例ID的数组
	 */
	public String[] getInstanceIdByPath(String templatePath, String identifier);
	
	/**
	 * 保存配置项。
	 * @param dataSource
	 * 		配置项数据源
	 * @param instance
	 * 		配置项实体
	 * @param updateRelationship
	 * 		要同一保存的所有关系
	 * @return
	 * 		保存后实体ID
	 */
	public String saveInstance(InstanceSource dataSource, Instance instance, Relationship[] updateRelationship);

	/**
	 * 保存关系。
	 * @param dataSource
	 * 		关系数据源
	 * @param relationship
	 * 		关系实体
	 * @return
	 * 		保存后实体ID
	 */
	public String saveRelationship(InstanceSource dataSource, Relationship relationship);

	/**
	 * 删除CI数据源。
	 * @param instanceSource
	 * 		配置项数据源
	 * @return
	 * 		true表示配置项删除成功，false表示配置项仍然存在(如有多个数据源，删除其中之一的情况)
	 */
	public boolean removeInstanceSource(InstanceSource instanceSource);
	
	/**
	 * 将xml字符串解析成图形对象
	 * @param dataType
	 * 		图形类型
	 * @param parameter
	 * 		图形参数
	 * @param iconBytes
	 * 		图形xml字符串
	 * @param iconId
	 * 		图形默认路径，用于图形获取失败使用默认图
	 * @return
	 * 		图形对象。（非二进制）
	 */
	public Object getExtraDataTypeValue(String dataType, AttributeParamSet parameter, Object iconBytes, String iconId);
	
	/**
	 * 查询当前配置项指向的所有关系（关系数据源的正向影响关系配置）
	 */
	public Relationship[] getRelationshipByImpactSrc(DataRegion dataRegion, String srcInstanceId);
	
	/**
	 * 查询指向当前配置项的所有关系（关系数据源的负向影响关系配置）
	 */
	public Relationship[] getRelationshipByImpactDest(DataRegion dataRegion, String destInstanceId);
	
	/**
	 * 查询当前配置项指向的所有影响配置项(关系数据源的正向影响关系配置的目标项)
	 */
	public String[] getInstanceImpactDestIds(DataRegion dataRegion, String srcInstanceId);
	
	/**
	 * 批量删除配置项
	 * @param instanceIds
	 * 		待删除实例ID数组
	 * @return
	 * 		删除成功数（和入参instanceIds对应）。
	 * 		0 删除失败
	 * 		1 删除成功
	 */
	public int[] deleteInstance(String[] instanceIds);
	
	/**
	 * 配置项审核、反审核
	 * @param instanceId
	 * 		实例ID
	 * @param auditor
	 * 		审计者
	 * @param type
	 * 		0-反审核 1-审核
	 * @return
	 * 		更改记录数
	 */
	public int[] auditInstance(String instanceId, String auditor, int type);
	
	/**
	 * 配置项审核、反审核
	 * @param instance
	 * 		待审核实例，不需要审核的字段直接置null
	 * @param auditor
	 * 		审计者
	 * @param type
	 * 		0-反审核 1-审核
	 * @return
	 * 		更改记录数
	 */
	public int[] auditInstance(Instance instance, String auditor, int type);
	
	/**
	 * 丢弃配置项未保存的草稿新值
	 * @param instanceId
	 * 		实例ID
	 */
	public void discardInstanceChange(String instanceId);
	
	/**
	 * 设定配置项、关系申请状态
	 * @param instanceId
	 * 		实例ID
	 * @param status
	 * 		申请状态
	 */
	public void updateInstanceApplyStatus(String instanceId, InstanceApplyStatus status);
	
	/**
	 * 判断CMDB服务是否可用
	 */
	public boolean isServiceAvaliable();
}
