/*
 * Caches templates and relationship types under both id and code, attributes under id, and
 * attribute arrays under a template code, all in concurrent maps. Add methods skip null keys,
 * which ConcurrentHashMap rejects, and getters return null for a null key for the same reason.
 * Removal by id also drops the code entry and the attribute array under that code, and
 * clearTemplate empties every map.
 */
package com.callaria.cmdb.impl.logic;

import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 模型缓存。按Id及编号缓存模板、关系类型，按Id缓存属性，按模板编号缓存模板的属性集合。
 */
public class ModelCache {
	private Map<String, Template> templateById = new ConcurrentHashMap<String, Template>();
	private Map<String, Template> templateByCode = new ConcurrentHashMap<String, Template>();
	private Map<String, RelationshipType> relationshipTypeById = new ConcurrentHashMap<String, RelationshipType>();
	private Map<String, RelationshipType> relationshipTypeByCode = new ConcurrentHashMap<String, RelationshipType>();
	private Map<String, Attribute> attributeById = new ConcurrentHashMap<String, Attribute>();
	private Map<String, Attribute[]> attributeByTemplateCode = new ConcurrentHashMap<String, Attribute[]>();

	public Template getTemplateById(String id) {
		return id == null ? null : templateById.get(id);
	}

	public Template getTemplateByCode(String code) {
		return code == null ? null : templateByCode.get(code);
	}

	/**
	 * An entry with a null id or code is stored only under the other key; adding under an id
	 * already present replaces that entry but leaves any code entry of the earlier object in
	 * place.
	 */
	public void addTemplate(Template template) {
		if (template.getId() != null)
			templateById.put(template.getId(), template);
		if (template.getCode() != null)
			templateByCode.put(template.getCode(), template);
	}

	/**
	 * Removes the template under its id and its code, together with the attribute list cached
	 * for that code.
	 */
	public void removeTemplateById(String id) {
		if (id == null)
			return;
		// The removed template supplies the code, so if the id was not cached nothing under any
		// code is removed.
		Template template = templateById.remove(id);
		if (template != null && template.getCode() != null) {
			templateByCode.remove(template.getCode());
			attributeByTemplateCode.remove(template.getCode());
		}
	}

	public RelationshipType getRelationshipTypeById(String id) {
		return id == null ? null : relationshipTypeById.get(id);
	}

	public RelationshipType getRelationshipTypeByCode(String code) {
		return code == null ? null : relationshipTypeByCode.get(code);
	}

	public void addRelationshipType(RelationshipType type) {
		if (type.getId() != null)
			relationshipTypeById.put(type.getId(), type);
		if (type.getCode() != null)
			relationshipTypeByCode.put(type.getCode(), type);
	}

	public void removeRelationshipTypeById(String id) {
		if (id == null)
			return;
		RelationshipType type = relationshipTypeById.remove(id);
		if (type != null && type.getCode() != null) {
			relationshipTypeByCode.remove(type.getCode());
			// Attribute arrays are keyed by code here too, so the relationship type's code also
			// clears its cached attribute array.
			attributeByTemplateCode.remove(type.getCode());
		}
	}

	public Attribute getAttributeById(String id) {
		return id == null ? null : attributeById.get(id);
	}

	public void addAttribute(Attribute attr) {
		if (attr.getId() != null)
			attributeById.put(attr.getId(), attr);
	}

	/**
	 * Returns the cached array itself, not a copy.
	 */
	public Attribute[] getAttributeByTemplateCode(String templateCode) {
		return templateCode == null ? null : attributeByTemplateCode.get(templateCode);
	}

	public void addAttributeByTemplateCode(String templateCode, Attribute[] attrs) {
		// Null arrays are never stored, so a null result from the getter means nothing is cached
		// for that code.
		if (templateCode != null && attrs != null)
			attributeByTemplateCode.put(templateCode, attrs);
	}

	/**
	 * Clears templates, relationship types and attributes, since deleting a template also removes
	 * its attributes and descendants.
	 */
	public void clearTemplate() {
		templateById.clear();
		templateByCode.clear();
		relationshipTypeById.clear();
		relationshipTypeByCode.clear();
		attributeById.clear();
		attributeByTemplateCode.clear();
	}
}
