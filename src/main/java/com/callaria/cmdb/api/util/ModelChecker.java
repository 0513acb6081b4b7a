/*
 * Wraps CMDBModelService lookups of templates, relationship types and attributes so that a missing
 * model object becomes an ObjectNotFoundException instead of a null result. Each check method
 * makes one or two service calls and returns what it found, so callers can use the result without
 * a null test.
 */
package com.callaria.cmdb.api.util;

import com.callaria.cmdb.api.error.ObjectNotFoundException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;

/**
 * 模型校验器
 */
public class ModelChecker {
	/**
	 * Every check delegates to this service, so it must be non-null or the first check fails with
	 * a NullPointerException.
	 */
	private CMDBModelService modelService;
	
	public ModelChecker(CMDBModelService modelService) {
		this.modelService = modelService;
	}
	
	/**
	 * 检查由ID指定的模板是否存在
	 * 
	 * @param templateId 模板ID
	 * @return 模板
	 */
	public Template checkTemplateById(String templateId) {
		Template template = modelService.getTemplateById(templateId);
		if (template == null)
			throw ObjectNotFoundException.createTemplateNotFound(templateId);
		return template;
	}

	/**
	 * 检查由代码指定的模板是否存在
	 * 
	 * @param templateCode 模板代码
	 * @return 模板
	 */
	public Template checkTemplateByCode(String templateCode) {
		Template template = modelService.getTemplateByCode(templateCode);
		if (template == null)
			throw ObjectNotFoundException.createTemplateNotFound(templateCode);
		return template;
	}

	/**
	 * 检查由编码指定的关系类型是否存在
	 * 
	 * @param relationshipTypeCode 关系类型代码
	 * @return 关系类型
	 */
	public RelationshipType checkRelationshipTypeByCode(String relationshipTypeCode) {
		RelationshipType relationshipType = modelService.getRelationshipTypeByCode(relationshipTypeCode);
		if (relationshipType == null)
			throw ObjectNotFoundException.createRelationshipTypeNotFound(relationshipTypeCode);
		return relationshipType;
	}

	/**
	 * 检查由ID/Code指定的模板是否存在
	 * 
	 * @param codeOrId 模板代码/ID
	 * @return 模板
	 */
	public Template checkTemplateByCodeOrId(String codeOrId) {
		// The value is tried as a code first and only then as an ID. If a string is one template's
		// code and another template's ID, the template with that code is returned.
		Template template = modelService.getTemplateByCode(codeOrId);
		if (template == null) {
			template = modelService.getTemplateById(codeOrId);
			if (template == null)
				throw ObjectNotFoundException.createTemplateNotFound(codeOrId);
		}
		return template;
	}

	/**
	 * 检查由代码指定的属性是否存在
	 * 
	 * @param templateCode 模板代码
	 * @param attrCode 属性代码
	 * @return 属性
	 */
	public Attribute checkAttributeByCode(String templateCode, String attrCode) {
		Attribute attribute = modelService.getAttributeByCode(templateCode, attrCode);
		if (attribute == null)
			throw ObjectNotFoundException.createAttributeNotFound(templateCode, attrCode);
		return attribute;
	}

	/**
	 * 检查由编码或ID指定的关系类型是否存在
	 * @param typeCodeOrId 关系类型编码/ID
	 * @return 关系类型
	 */
	public RelationshipType checkRelationshipTypeByCodeOrId(String typeCodeOrId) {
		// Uses the same code-then-ID order as the template lookup. The not-found error carries the
		// original input.
		RelationshipType rt = modelService.getRelationshipTypeByCode(typeCodeOrId);
		if (rt == null) {
			rt = modelService.getRelationshipTypeById(typeCodeOrId);
			if (rt == null)
				throw ObjectNotFoundException.createRelationshipTypeNotFound(typeCodeOrId);
		}
		return rt;
	}
}
