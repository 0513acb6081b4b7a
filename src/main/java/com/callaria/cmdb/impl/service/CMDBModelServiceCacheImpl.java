/*
 * Wraps the database-backed model service with a read-through cache. Each lookup first asks the
 * ModelCache; on a miss it falls back to the inherited lookup and stores any non-null result, so
 * later calls skip the database. Lookups that the parent also answers with null are never cached,
 * so they reach the database on every call. Writes run in the parent first and evict cache entries
 * only afterwards, so a write that throws leaves the cache as it was.
 */
package com.callaria.cmdb.impl.service;

import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.impl.dao.RelationshipDao;
import com.callaria.cmdb.impl.logic.ModelCache;
import com.callaria.coredb.logic.CIGroupFacade;
import com.callaria.coredb.logic.TempletFacade;

public class CMDBModelServiceCacheImpl extends CMDBModelServiceImpl {
	/**
	 * Held per service object, not statically, so two service instances keep separate caches.
	 */
	private ModelCache modelCache = new ModelCache();;
	
	public CMDBModelServiceCacheImpl(TempletFacade templetFacade, CIGroupFacade ciGroupFacade, RelationshipDao relationshipDao) {
		super(templetFacade, ciGroupFacade, relationshipDao);
	}
	
	@Override
	public Template getTemplateById(String id) {
		Template template = modelCache.getTemplateById(id);
		if (template == null) {
			template = super.getTemplateById(id);
			if (template == null) {
				return null;
			}
			// Only found templates are stored, so a code or id that does not exist stays uncached
			// and is looked up again on every call.
			modelCache.addTemplate(template);
		}
		return template;
	}
	
	@Override
	public Template getTemplateByCode(String code) {
		Template template = modelCache.getTemplateByCode(code);
		if (template == null) {
			template = super.getTemplateByCode(code);
			if (template == null) {
				return null;
			}
			modelCache.addTemplate(template);
		}
		return template;
	}
	
	@Override
	public RelationshipType getRelationshipTypeById(String id) {
		RelationshipType result = modelCache.getRelationshipTypeById(id);
		if (result == null) {
			// A null id is passed on unchanged; the parent maps it to the root relationship type,
			// and the result is then cached under its real id.
			result = super.getRelationshipTypeById(id);
			if (result == null) {
				return null;
			}
			modelCache.addRelationshipType(result);
		}
		return result;
	}
	
	@Override
	public RelationshipType getRelationshipTypeByCode(String code) {
		RelationshipType result = modelCache.getRelationshipTypeByCode(code);
		if (result == null) {
			result = super.getRelationshipTypeByCode(code);
			if (result == null) {
				return null;
			}
			modelCache.addRelationshipType(result);
		}
		return result;
	}
	
	@Override
	public Attribute getAttributeById(String attrId) {
		Attribute attr = modelCache.getAttributeById(attrId);
		if (attr == null) {
			attr = super.getAttributeById(attrId);
			if (attr == null) {
				return null;
			}
			modelCache.addAttribute(attr);
		}
		return attr;
	}

	@Override
	public void updateTemplate(Template template) {
		// Eviction runs after the parent update succeeds. Relationship types are templates stored
		// under the same id, so both the template entry and the relationship-type entry for that
		// id are dropped.
		super.updateTemplate(template);
		modelCache.removeTemplateById(template.getId());
		modelCache.removeRelationshipTypeById(template.getId());
	}

	@Override
	public void deleteTemplate(String templateId) {
		super.deleteTemplate(templateId);
		// Clears the whole template cache, not just the deleted id, after the parent delete has
		// finished.
		modelCache.clearTemplate();
	}

	@Override
	public Attribute[] getAttributeByTemplateCode(String templateCode) {
		Attribute[] attrs  = modelCache.getAttributeByTemplateCode(templateCode);
		// A hit returns at once; only on a miss are the loaded attributes stored by template code.
		if (attrs == null) {
			attrs = super.getAttributeByTemplateCode(templateCode);
			if (attrs == null) {
				return null;
			}
		} else {
			return attrs;
		}
		// Each attribute is also cached on its own so that getAttributeById can answer from the
		// cache without another load.
		modelCache.addAttributeByTemplateCode(templateCode, attrs);
		for (Attribute attr : attrs) {			
			modelCache.addAttribute(attr);
		}
		return attrs;
	}
}
