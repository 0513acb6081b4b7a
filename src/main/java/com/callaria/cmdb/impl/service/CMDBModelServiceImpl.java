/*
 * Implements the model service over the coredb templet facade and the relationship DAO. A template
 * is a coredb Templet row. A relationship type is a template whose path RelationshipType.isTypeOf
 * accepts, plus a RelationshipTypeExt row in the DAO stored under the same id. BeanConverter maps
 * between the coredb and API model types, and ModelChecker, built around this service, resolves
 * template codes and ids. Read methods return null when a row is missing. Writes normalise the
 * template with checkTemplate before converting and storing it. Dictionary items come from the
 * BizCode facade.
 */
package com.callaria.cmdb.impl.service;

import com.callaria.cmdb.api.error.DataInvalidException;
import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.error.UniqueViolationException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.DictItem;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.RelationshipTypeMatchItem;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.api.util.ModelChecker;
import com.callaria.cmdb.api.util.ModelUtil;
import com.callaria.cmdb.api.util.ReferenceMap;
import com.callaria.cmdb.impl.dao.RelationshipDao;
import com.callaria.cmdb.impl.entity.RelationshipTypeExt;
import com.callaria.cmdb.impl.logic.BeanConverter;
import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.component.bizcode.logic.BizCodeFacadeMgr;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.logic.CIGroupFacade;
import com.callaria.coredb.logic.TempletFacade;

import java.util.List;

public class CMDBModelServiceImpl implements CMDBModelService {
	/**
	 * Set by every constructor, including the caching subclass, so getDefault returns the most
	 * recently built service and null before any is built.
	 */
	private static CMDBModelServiceImpl instance;
	private TempletFacade templetFacade;
	private CIGroupFacade ciGroupFacade;
	private RelationshipDao relationshipDao;
	private ModelChecker checker;
	private BeanConverter converter;

	public CMDBModelServiceImpl(TempletFacade templetFacade,
			CIGroupFacade ciGroupFacade, RelationshipDao relationshipDao) {
		instance = this;
		checker = new ModelChecker(this);
		converter = new BeanConverter(checker);
		this.templetFacade = templetFacade;
		this.ciGroupFacade = ciGroupFacade;
		this.relationshipDao = relationshipDao;
	}

	public static CMDBModelServiceImpl getDefault() {
		return instance;
	}

	public Template getTemplateById(String id) {
		Templet templet = templetFacade.loadTemplet(id);
		if (templet == null)
			return null;
		return toTemplate(templet);
	}

	/**
	 * A templet on a relationship path must have its DAO row; a missing row is treated as
	 * inconsistent data and throws, whereas getRelationshipTypeById returns null in the same case.
	 */
	private Template toTemplate(Templet templet) {
		if (RelationshipType.isTypeOf(templet.getPath())) {
			RelationshipTypeExt result = relationshipDao.getTypeById(templet
					.getId());
			if (result == null)
				throw new DataInvalidException(String.format("数据存在不一致，[%s]是关系类型，但没有在其配置表中存在记录", templet.getPath()));
			return converter.toRelationshipType(templet, result);
		} else {
			return converter.toTemplate(templet);
		}
	}

	public Template getTemplateByCode(String code) {
		Templet templet = templetFacade.loadTempletByCode(code);
		if (templet == null)
			return null;
		return toTemplate(templet);
	}

	/**
	 * A null or empty list yields null, not an empty array.
	 */
	private Template[] toTemplates(List<Templet> coredbTemplets) {
		if (coredbTemplets == null || coredbTemplets.isEmpty())
			return null;
		Template[] templates = new Template[coredbTemplets.size()];
		for (int i = 0; i < templates.length; i++) {
			templates[i] = toTemplate(coredbTemplets.get(i));
		}
		return templates;
	}

	public Template[] getTemplateByRoot() {
		return toTemplates(templetFacade.selectRootTemplets());
	}

	public Template[] getTemplateByParentId(String templateId) {
		return toTemplates(templetFacade.queryChildren(templateId));
	}

	public RelationshipType getRelationshipTypeById(String id) {
		// A null id falls back to the root relationship type "Relationship".
		if (id == null) {
			id = "Relationship";
		}
		Templet templet = templetFacade.loadTemplet(id);
		if (templet == null)
			return null;
		RelationshipTypeExt result = relationshipDao.getTypeById(templet.getId());
		if (result == null)
			return null;
		return converter.toRelationshipType(templet, result);
	}

	public RelationshipType getRelationshipTypeByCode(String code) {
		if (code == null) {
			code = "Relationship";
		}
		Templet templet = templetFacade.loadTempletByCode(code);
		if (templet == null)
			return null;
		RelationshipTypeExt result = relationshipDao.getTypeById(templet.getId());
		if (result == null)
			return null;
		return converter.toRelationshipType(templet, result);
	}

	/**
	 * The root type is always returned with source and destination forced to "Object", whatever is
	 * stored, as a one-element array, or null if the root is missing.
	 */
	public RelationshipType[] getRelationshipTypeByRoot() {
		RelationshipType rt = getRelationshipTypeByCode("Relationship");
		if (rt == null) {
			return null;
		}
		rt.setSrcTemplateCode("Object");
		rt.setDestTemplateCode("Object");
		return new RelationshipType[] { rt };
	}

	public RelationshipType[] getRelationshipTypeByParentId(String parentId) {
		if (parentId == null) {
			parentId = "Relationship";
		}
		// The parent must resolve through the checker and sit on a relationship path. Any child
		// without a DAO row throws EnvironmentException.
		Template parentTemplate = checker.checkTemplateById(parentId);
		if (!RelationshipType.isTypeOf(parentTemplate.getPath()))
			throw new DataInvalidException(String.format("[%s]指向的类[%s]并不是关系类", parentId,
					parentTemplate));
		List<Templet> templets = templetFacade.queryChildren(parentId);
		if (templets == null || templets.isEmpty())
			return null;
		RelationshipType[] result = new RelationshipType[templets.size()];
		for (int i = 0; i < result.length; i++) {
			Templet templet = templets.get(i);
			RelationshipTypeExt ext = relationshipDao.getTypeById(templet.getId());
			if (ext == null)
				throw new EnvironmentException(String.format(
						"数据存在不一致，[%s]是关系类型，但没有在其配置表中存在记录", templet.getCode()));
			result[i] = converter.toRelationshipType(templet, ext);
		}
		return result;
	}

	public Attribute getAttributeById(String attrId) {
		com.callaria.coredb.entity.Attribute coredbAttr = templetFacade
				.loadAttribute(attrId);
		if (coredbAttr == null)
			return null;
		return converter.toAttribute(coredbAttr);
	}

	/**
	 * Both calls are virtual, so in the caching subclass this method is served from its cache.
	 */
	public Attribute[] getAttributeByTemplateId(String templateId) {
		Template template = getTemplateById(templateId);
		if (template == null)
			return null;
		return getAttributeByTemplateCode(template.getCode());
	}

	public DictItem getDictItemById(String id) {
		BizCodeBean bean = BizCodeFacadeMgr.getInstance().getBizCodeMgrFacade()
				.getBizCodeById(id);
		if (bean == null)
			return null;
		return converter.toDictItem(bean);
	}

	public DictItem[] getDictItemByTypeId(String typeId) {
		List<BizCodeBean> beans = BizCodeFacadeMgr.getInstance()
				.getBizCodeMgrFacade().getBizCodesByBizName(typeId);
		// Unlike the template readers, a missing list gives an empty array here rather than null.
		if (beans == null)
			return new DictItem[0];
		DictItem[] results = new DictItem[beans.size()];
		int index = 0;
		for (BizCodeBean bean : beans)
			results[index++] = converter.toDictItem(bean);
		return results;
	}

	/**
	 * Order matters: the uniqueness check by code runs first, then checkTemplate fills in path,
	 * parent, expressions and id before conversion and insert. The relationship row and attributes
	 * are added after the templet row exists, and any failure there deletes the templet again and
	 * rethrows through ServiceExceptionHandler. The returned id is the one the inserted templet
	 * carries.
	 */
	public String addTemplate(Template template, AttributeSet attrs) {
		Template existsTemplate = getTemplateByCode(template.getCode());
		if (existsTemplate != null)
			throw new UniqueViolationException(String.format("%s已经存在，无法再添加%s",
					existsTemplate, template));
		checkTemplate(template, attrs);
		Templet templet = converter.toTemplate(template);
		templetFacade.insertTemplet(templet);
		try {
			if (template instanceof RelationshipType) {
				RelationshipType rt = (RelationshipType) template;
				RelationshipTypeExt rti = new RelationshipTypeExt(rt, checker
						.checkTemplateByCode(rt.getSrcTemplateCode()).getId(),
						checker.checkTemplateByCode(rt.getDestTemplateCode())
								.getId());
				// The DAO row takes the templet's id so that later lookups by template id find
				// both records.
				rti.setId(templet.getId());
				relationshipDao.addType(rti);
			}
			if (attrs != null) {
				for (Attribute attr : attrs) {
					// Each attribute's template code is overwritten with this template's code
					// before insertion.
					attr.setTemplateCode(template.getCode());
					addAttribute(attr);
				}
			}
		} catch (Throwable err) {
			// Rolls back by deleting the inserted templet (and its relationship row, found by
			// path); this call is virtual, so the caching subclass also clears its template cache.
			deleteTemplate(templet.getId());
			throw ServiceExceptionHandler.processError(err);
		}
		return templet.getId();
	}

	private void checkTemplate(Template template, AttributeSet attrs) {
		// Attributes of data type "refer" (compared case-insensitively) are rejected on every
		// template except the root "Relationship".
		if (attrs != null && !"Relationship".equalsIgnoreCase(template.getCode())) {
			for(Attribute attr: attrs){
				if ("refer".equalsIgnoreCase(attr.getDataType())) {
					throw new DataInvalidException(String.format("引用类型属性只允许关系根类使用。"));
				}
			}
		}
		// Missing parent code and path are filled in from each other. If both are empty, the path
		// becomes the code. If only the path is given, the parent code is derived from it. If only
		// the parent is given, the path becomes parent path + "/" + code; for example, parent path
		// "Object" and code "Server" give "Object/Server". When both are given, neither is changed
		// or cross-checked.
		boolean isParentCodeNull = template.getParentCode() == null || template.getParentCode().isEmpty();
		boolean isPathNull = template.getPath() == null
				|| template.getPath().isEmpty();
		if (isParentCodeNull && isPathNull) {
			template.setPath(template.getCode());
		} else if (isParentCodeNull && !isPathNull) {
			template.setParentCode(ModelUtil.getPathParentCode(
					template.getCode(), template.getPath()));
		} else if (!isParentCodeNull && isPathNull) {
			Template parentTemplate = checker.checkTemplateByCode(template
					.getParentCode());
			template.setPath(parentTemplate.getPath() + "/"
					+ template.getCode());
		}
		// Empty identifier and display expressions are inherited from the parent template.
		if (template.getParentCode() != null
				&& !template.getParentCode().isEmpty()) {
			Template parentTemplate = checker.checkTemplateByCode(template
					.getParentCode());
			if (template.getIdentifierExpr() == null
					|| template.getIdentifierExpr().isEmpty())
				template.setIdentifierExpr(parentTemplate.getIdentifierExpr());
			if (template.getDisplayExpr() == null
					|| template.getDisplayExpr().isEmpty())
				template.setDisplayExpr(parentTemplate.getDisplayExpr());
		}
		// When no id is given, the template code is used as the id.
		if (template.getId() == null || template.getId().isEmpty()) {
			template.setId(template.getCode());
		}
		// A relationship must lie under the "Relationship" path, and its source and destination
		// must resolve to templates that are not relationships themselves.
		if (template instanceof RelationshipType) {
			RelationshipType rt = (RelationshipType) template;
			if (!RelationshipType.isTypeOf(template.getPath()))
				throw new DataInvalidException(String.format("提交的关系存在错误，关系的父类必须是%s及其子类。",
						"Relationship"));
			Template srcTemp = checker.checkTemplateByCode(rt
					.getSrcTemplateCode());
			Template destTemp = checker.checkTemplateByCode(rt
					.getDestTemplateCode());
			if (RelationshipType.isTypeOf(srcTemp.getPath())
					|| RelationshipType.isTypeOf(destTemp.getPath()))
				throw new DataInvalidException(String.format(
						"提交的关系存在错误，关系的源%s与目标%s不能是关系。", srcTemp, destTemp));
		}
	}

	public void updateTemplate(Template template) {
		// A null attribute set skips the "refer" check, and no uniqueness check runs on update.
		checkTemplate(template, null);
		Templet templet = converter.toTemplate(template);
		templetFacade.updateTemplet(templet);
		if (template instanceof RelationshipType) {
			RelationshipType rt = (RelationshipType) template;
			RelationshipTypeExt rti = new RelationshipTypeExt(rt, checker
					.checkTemplateByCode(rt.getSrcTemplateCode()).getId(),
					checker.checkTemplateByCode(rt.getDestTemplateCode())
							.getId());
			relationshipDao.updateType(rti);
		}
	}

	/**
	 * An unknown id returns silently. The relationship row is removed by the loaded templet's path
	 * before the templet itself, since the path is read from that templet.
	 */
	public void deleteTemplate(String templateId) {
		Templet template = templetFacade.loadTemplet(templateId);
		if (template == null)
			return;
		if (RelationshipType.isTypeOf(template.getPath())) {
			relationshipDao.deleteTypeByPath(template.getPath());
		}
		templetFacade.deleteTemplet(templateId);
	}

	public Attribute getAttributeByCode(String templateCode, String attrCode) {
		Attribute[] attrs = getAttributeByTemplateCode(templateCode);
		// Attribute codes match case-insensitively.
		for (Attribute attr : attrs) {
			if (attr.getCode().equalsIgnoreCase(attrCode))
				return attr;
		}
		// If no stored attribute matches, a legacy reference code may map to a relationship type.
		// In that case a synthetic "directRefer" attribute is built, named from the reference map
		// or the code itself, and returned without being stored.
		String relationshipCode = ReferenceMap.getDefault()
				.getRelationshipTypeCode(attrCode);
		if (relationshipCode == null)
			return null;
		Attribute attr = new Attribute();
		attr.setCode(attrCode);
		attr.setDataType("directRefer");
		attr.setName(ReferenceMap.getDefault().getReferenceName(attrCode));
		if (attr.getName() == null)
			attr.setName(attrCode);
		attr.setDescr(String.format("由旧版本引用属性[%s]映射到关系[%s]", attrCode,
				relationshipCode));
		return attr;
	}

	public String addAttribute(Attribute attr) {
		// The attribute's template code must resolve. The id returned is the one on the entity
		// given back by the facade insert.
		Template template = checker.checkTemplateByCode(attr.getTemplateCode());
		com.callaria.coredb.entity.Attribute coredbAttr = converter.toAttribute(
				attr, template.getId(), template.getCode());
		coredbAttr = templetFacade.insertAttribute(coredbAttr);
		return coredbAttr.getId();
	}

	public void updateAttribute(Attribute attr) {
		// Always throws; attributes cannot be changed through this service.
		throw new UnsupportedOperationException();
	}

	public void deleteAttribute(String attrId) {
		// Always throws; attributes cannot be deleted through this service.
		throw new UnsupportedOperationException();
	}

	public Attribute[] getAttributeByTemplateCode(String templateCode) {
		Templet templet = templetFacade.loadTempletByCode(templateCode);
		// An unknown code gives null. Otherwise one converted attribute is returned per coredb
		// attribute, in list order.
		if (templet == null)
			return null;
		List<com.callaria.coredb.entity.Attribute> coredbAttrs = templet
				.getAttributes();
		Attribute[] attrs = new Attribute[coredbAttrs.size()];
		for (int i = 0; i < attrs.length; i++) {
			attrs[i] = converter.toAttribute(coredbAttrs.get(i));
		}
		return attrs;
	}

	public RelationshipType[] getRelationshipTypeByTemplate(
			String srcTemplateCode, String destTemplateCode) {
		String srcTemplateId = null;
		String destTemplateId = null;
		// A null code is passed on to the DAO as a null id rather than resolved.
		if (srcTemplateCode != null)
			srcTemplateId = checker.checkTemplateByCode(srcTemplateCode).getId();
		if (destTemplateCode != null)
			destTemplateId = checker.checkTemplateByCode(destTemplateCode).getId();
		RelationshipTypeExt[] result = relationshipDao.getTypeByTemplate(srcTemplateId,
				destTemplateId);
		if (result == null)
			return null;
		RelationshipType[] array = new RelationshipType[result.length];
		for(int i=0;i<result.length;i++) {
			// Each type is reloaded through the virtual getRelationshipTypeById, so the caching
			// subclass serves it from its cache. An element is null if its templet or DAO row is
			// gone.
			array[i] = getRelationshipTypeById(result[i].getId());
		}
		return array;
	}

	public RelationshipTypeMatchItem[] getRelationshipTypeByMatch(
			String srcTemplateCode, String destTemplateCode,
			boolean includeReverse) {
		// Unlike getRelationshipTypeByTemplate, the codes go to the DAO as they are, without being
		// resolved to ids.
		return relationshipDao.getTypeByMatch(srcTemplateCode, destTemplateCode,
				includeReverse);
	}

	public void deleteCiGroupById(String ciGroupId) {
		ciGroupFacade.delete(ciGroupId);
	}
}
