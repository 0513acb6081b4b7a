/*
 * Links and unlinks state indicator types and templates through IndictorFacade, using the template
 * id and type id held in a StateIndictorTempletMapping.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.model.entity.StateIndictorTempletMapping;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.StateIndictorTempletMappingModel;

public class StateIndictorTempletMappingModelUpgradeHandler implements ModelUnitUpgradeHandler {
	private IndictorFacade getIndictorFacade() {
		return IndictorFacade.getInstance();
	}
	
	public void create(ModelUnit modelUnit) {
		StateIndictorTempletMapping mapping = extractStateIndictorTempletMapping(modelUnit);
		// The template id comes first and the type id second, in the same order delete uses.
		getIndictorFacade().addStateIndicatorTypeToTemplet(mapping.getTempletId(), mapping.getTypeId());
	}

	/**
	 * update has no body, so updating a mapping makes no facade call; only create and delete
	 * change the link.
	 */
	public void update(ModelUnit modelUnit) {
	}

	public void delete(ModelUnit modelUnit) {
		StateIndictorTempletMapping mapping = extractStateIndictorTempletMapping(modelUnit);
		getIndictorFacade().removeStateIndicatorTypeFromTemplet(mapping.getTempletId(), mapping.getTypeId());
	}

	private StateIndictorTempletMapping extractStateIndictorTempletMapping(ModelUnit modelUnit) {
		StateIndictorTempletMappingModel stateIndictorTempletMappingModel = (StateIndictorTempletMappingModel)modelUnit;
		return (StateIndictorTempletMapping)stateIndictorTempletMappingModel.getCoredbObject();
	}
	
	public void commit() {
	}
	
}
