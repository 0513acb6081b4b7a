package com.callaria.coredb.logic;

import com.callaria.coredb.entity.ImpactType;
import com.callaria.coredb.entity.ReferType;
import com.callaria.coredb.entity.ReferenceConf;
import com.callaria.coredb.entity.ReferenceDataValue;

import java.util.List;
import java.util.Map;

public interface ReferenceFacade {

	/**
	 * 根据引用id查找引用记录
	 * @param referId
	 */
	List<ReferenceDataValue> selectReferenceById(String referId);

	/**
	 * 查找引用记录
	 * @param refer
	 */
	List<ReferenceDataValue> selectReference(ReferenceDataValue refer);

	/**
	 * 根据配置项实例ID查找其与其他配置项的实时引用数据。
	 * @param refer
	 */
	List<ReferenceDataValue> selectRealReference(ReferenceDataValue refer);

	/**
	 * 查询引用模式
	 * @param conf
	 */
	List<ReferenceConf> selectReferenceConf(ReferenceConf conf);

	/**
	 * 查找引用设定之关系类型
	 */
	List<ReferType> getReferTypes();
	
	/**
	 * 主键查询关系类型
	 * @param id
	 */
	ReferType loadReferTypeById(String id);

	/**
	 * 主键查询具体引用
	 * @param id
	 */
	ReferenceDataValue loadReferById(String id);

	/**
	 * 插入关系类型
	 * @param referType
	 */
	void insertReferType(ReferType referType);

	/**
	 * 删除关系类型
	 * @param id
	 */
	void deleteReferType(String id);
	
	
	/**
	 * 更新关系类型
	 * @param referType
	 */
	void updateReferType(ReferType referType);
	
	/**
	 * 根据关联影响查询关系类型
	 * @param effertImpact
	 */
	List<ReferType> queryReferTypesByImpactType(ImpactType effertImpact);


	/**
	 * 取模型中的引用关系
	 */
	public Map<String,String> getTemplateReferenceRelations();
	

}
