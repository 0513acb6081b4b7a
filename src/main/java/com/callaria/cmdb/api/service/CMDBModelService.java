package com.callaria.cmdb.api.service;

import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.DictItem;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.RelationshipTypeMatchItem;
import com.callaria.cmdb.api.model.Template;

/**
 * CMDB模型服务。
 */
public interface CMDBModelService {
	/**
	 * RMI服务名称。
	 */
	public static final String SERVICE_NAME = "cmdb.modelService";
	
	/**
	 * 获取配置项类。
	 * @param id
	 * 		类ID
	 * @return
	 * 		类实体，不存在时返回null
	 */
	public Template getTemplateById(String id);

	/**
	 * 获取配置项类。
	 * @param code
	 * 		类代码
	 * @return
	 * 		类实体，不存在时返回null
	 */
	public Template getTemplateByCode(String code);

	/**
	 * 获取根配置项类列表。
	 * @return
	 * 		配置项类列表
	 */
	public Template[] getTemplateByRoot();

	/**
	 * 获取子配置项类列表。
	 * @param id
	 * 		配置项类ID
	 * @return
	 * 		配置项类列表
	 */
	public Template[] getTemplateByParentId(String id);
	
	/**
	 * 新增配置项类
	 */
	public String addTemplate(Template aTemplate, AttributeSet aAttributeSet);
	
	/**
	 * 更新配置项类
	 */
	public void updateTemplate(Template aTemplate);
	
	/**
	 * 删除配置项类
	 */
	public void deleteTemplate(String aTId);
	
	/**
	 * 新增配置项属性
	 */
	public String addAttribute(Attribute aAttribute);
	
	/**
	 * 更新配置项属性
	 */
	public void updateAttribute(Attribute aAttribute);

	/**
	 * 删除配置项属性
	 */
	public void deleteAttribute(String attrId);
	
	/**
	 * 获取关系类型。
	 * @param id
	 * 		关系类型ID
	 * @return
	 * 		关系类型实体，不存在时返回null
	 */
	public RelationshipType getRelationshipTypeById(String id);

	/**
	 * 获取关系类型。
	 * @param code
	 * 		关系类型代码
	 * @return
	 * 		关系类型实体，不存在时返回null
	 */
	public RelationshipType getRelationshipTypeByCode(String code);

	/**
	 * 获取根关系类型列表。
	 * @return
	 * 		关系类型列表
	 */
	public RelationshipType[] getRelationshipTypeByRoot();

	/**
	 * 获取子关系类型列表。
	 * @param id
	 * 		关系类型ID
	 * @return
	 * 		关系类型列表
	 */
	public RelationshipType[] getRelationshipTypeByParentId(String id);

	/**
	 * 获取关系类型。
	 * @param srcTemplateCode
	 * 		起始端配置项类代码
	 * @param destTemplateCode
	 * 		终止端配置项类代码
	 * @return
	 * 		关系类型列表
	 */
	public RelationshipType[] getRelationshipTypeByTemplate(String srcTemplateCode, String destTemplateCode);
	
	/**
	 * 获取关系类型。
	 * @param srcTemplateCode
	 * 		起始端配置项类代码
	 * @param destTemplateCode
	 * 		终止端配置项类代码
	 * @param exactlyEqual
	 * 		完全匹配，false表示能适用于子模板
	 * @return
	 * 		关系类型列表
	 */
	public RelationshipTypeMatchItem[] getRelationshipTypeByMatch(String srcTemplateCode, String destTemplateCode, boolean exactlyEqual);

	/**
	 * 获取配置项属性。
	 * @param id
	 * 		配置项属性ID
	 * @return
	 * 		配置项属性实体，不存在时返回null
	 */
	public Attribute getAttributeById(String id);

	/**
	 * 获取配置项属性。
	 * @param templateCode
	 * 		所属配置项类代码
	 * @param code
	 * 		配置项属性代码
	 * @return
	 * 		配置项属性实体，不存在时返回null
	 */
	public Attribute getAttributeByCode(String templateCode, String code);

	/**
	 * 获取配置项属性列表。
	 * @param templateCode
	 * 		所属配置项类代码
	 * @return
	 * 		配置项属性列表
	 */
	public Attribute[] getAttributeByTemplateCode(String templateCode);

	/**
	 * 获取配置项属性列表。
	 * @param templateId
	 * 		所属配置项类ID
	 * @return
	 * 		配置项属性列表
	 */
	public Attribute[] getAttributeByTemplateId(String templateId);
	
	/**
	 * 获取字典条目。
	 * @param id
	 * 		字典条目ID
	 * @return
	 * 		字典条目实体，不存在时返回null
	 */
	public DictItem getDictItemById(String id);
	
	/**
	 * 获取字典条目列表。
	 * @param typeId
	 * 		字典类ID
	 * @return
	 * 		字典条目列表
	 */
	public DictItem[] getDictItemByTypeId(String typeId);
	
	/**
	 * 删除分组
	 */
	public void deleteCiGroupById(String id);
}
