/*
 * Maps a performance-indicator group model unit to a PerfIndicatorTypeGroup and forwards create,
 * update and delete to the singleton IndictorFacade. Each operation unwraps the unit through one
 * shared cast helper, so callers must pass a PerfIndictorGroupModel whose stored object is that
 * group type.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.PerfIndictorGroupModel;
import com.callaria.coredb.model.util.ExecutePrior;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;

public class PerfIndictorGroupModelUpgradeHandler implements ModelUnitUpgradeHandler {
	private IndictorFacade getIndictorFacade() {
		return IndictorFacade.getInstance();
	}
	
	@ExecutePrior(7)
	public void create(ModelUnit modelUnit) {
		PerfIndicatorTypeGroup perfIndicatorTypeGroup = extractPerfIndicatorTypeGroup(modelUnit);
		getIndictorFacade().addPerfIndicatorTypeGroup(perfIndicatorTypeGroup);
	}

	public void update(ModelUnit modelUnit) {
		PerfIndicatorTypeGroup perfIndicatorTypeGroup = extractPerfIndicatorTypeGroup(modelUnit);
		getIndictorFacade().updatePerfIndicatorTypeGroup(perfIndicatorTypeGroup);
	}

	public void delete(ModelUnit modelUnit) {
		PerfIndicatorTypeGroup perfIndicatorTypeGroup = extractPerfIndicatorTypeGroup(modelUnit);
		// Deletion needs only the group's id, not the whole object.
		getIndictorFacade().deletePerfIndicatorTypeGroup(perfIndicatorTypeGroup.getId());
	}

	private PerfIndicatorTypeGroup extractPerfIndicatorTypeGroup(ModelUnit modelUnit) {
		// Any other ModelUnit subtype fails here with a ClassCastException.
		PerfIndictorGroupModel perfIndictorGroupModel = (PerfIndictorGroupModel)modelUnit;
		return (PerfIndicatorTypeGroup)perfIndictorGroupModel.getCoredbObject();
	}
	
	public void commit() {
	}
	
}
