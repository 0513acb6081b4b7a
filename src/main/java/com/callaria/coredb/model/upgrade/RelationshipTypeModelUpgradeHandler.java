/*
 * Handles relationship types through the CMDB model service, using the same addTemplate,
 * updateTemplate and deleteTemplate calls as TempletModelUpgradeHandler. The unit is cast to
 * TempletModel, so relationship types arrive wrapped in the template model class, and the wrapped
 * object must be a RelationshipType.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.impl.service.CMDBModelServiceImpl;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.TempletModel;
import com.callaria.coredb.model.util.ExecutePrior;

public class RelationshipTypeModelUpgradeHandler implements ModelUnitUpgradeHandler {
	private CMDBModelService getCMDBModelService() {
		return CMDBModelServiceImpl.getDefault();
	}
	
	/**
	 * Carries the same tag, 8, as the template handler's create.
	 */
	@ExecutePrior(8)
	public void create(ModelUnit modelUnit) {
		RelationshipType template = extractRelationshipType(modelUnit);
		getCMDBModelService().addTemplate(template, null);
	}

	public void update(ModelUnit modelUnit) {
		RelationshipType template = extractRelationshipType(modelUnit);
		getCMDBModelService().updateTemplate(template);
	}

	public void delete(ModelUnit modelUnit) {
		RelationshipType template = extractRelationshipType(modelUnit);
		// Built-in relationship types are left in place; delete returns without calling the
		// service.
		if (template.isBuiltin())
			return;
		getCMDBModelService().deleteTemplate(template.getId());
	}

	private RelationshipType extractRelationshipType(ModelUnit modelUnit) {
		TempletModel templateModel = (TempletModel)modelUnit;
		return (RelationshipType)templateModel.getCoredbObject();
	}
	
	public void commit() {
	}
}
