/*
 * Applies template changes through the CMDBModelService default instance, unwrapping each
 * TempletModel to the Template it holds. Create passes null as the second argument of addTemplate,
 * update replaces the template, and delete removes by id.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.impl.service.CMDBModelServiceImpl;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.TempletModel;
import com.callaria.coredb.model.util.ExecutePrior;

public class TempletModelUpgradeHandler implements ModelUnitUpgradeHandler {
	private CMDBModelService getCMDBModelService() {
		return CMDBModelServiceImpl.getDefault();
	}
	
	/**
	 * Tagged 8, the same value as the relationship type handler, which shares this model class.
	 */
	@ExecutePrior(8)
	public void create(ModelUnit modelUnit) {
		Template template = extractTemplate(modelUnit);
		getCMDBModelService().addTemplate(template, null);
	}

	public void update(ModelUnit modelUnit) {
		Template template = extractTemplate(modelUnit);
		getCMDBModelService().updateTemplate(template);
	}

	public void delete(ModelUnit modelUnit) {
		Template template = extractTemplate(modelUnit);
		// Built-in templates are kept; delete returns without a service call.
		if (template.isBuiltin())
			return;
		getCMDBModelService().deleteTemplate(template.getId());
	}

	private Template extractTemplate(ModelUnit modelUnit) {
		TempletModel templateModel = (TempletModel)modelUnit;
		return (Template)templateModel.getCoredbObject();
	}
	
	public void commit() {
	}
}
