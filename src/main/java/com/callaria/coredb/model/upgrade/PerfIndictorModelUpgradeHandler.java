/*
 * Follows the same pattern for single performance indicator types. The unit is cast to
 * PerfIndictorModel, its stored object is cast to PerfIndicatorType, and the result goes to
 * IndictorFacade's add, update or delete. No state is kept between calls, and commit does nothing.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.PerfIndictorModel;
import com.callaria.coredb.model.util.ExecutePrior;
import com.callaria.pmdb.api.model.PerfIndicatorType;

public class PerfIndictorModelUpgradeHandler implements ModelUnitUpgradeHandler {
	private IndictorFacade getIndictorFacade() {
		return IndictorFacade.getInstance();
	}
	
	/**
	 * create is tagged 6, one below the group handler's 7.
	 */
	@ExecutePrior(6)
	public void create(ModelUnit modelUnit) {
		PerfIndicatorType perfIndicatorType = extractPerfIndicatorType(modelUnit);
		getIndictorFacade().addPerfIndicatorType(perfIndicatorType);
	}

	public void update(ModelUnit modelUnit) {
		PerfIndicatorType perfIndicatorType = extractPerfIndicatorType(modelUnit);
		getIndictorFacade().updatePerfIndicatorType(perfIndicatorType);
	}

	public void delete(ModelUnit modelUnit) {
		PerfIndicatorType perfIndicatorType = extractPerfIndicatorType(modelUnit);
		// Removal is by id only.
		getIndictorFacade().deletePerfIndicatorType(perfIndicatorType.getId());
	}

	private PerfIndicatorType extractPerfIndicatorType(ModelUnit modelUnit) {
		PerfIndictorModel perfIndictorModel = (PerfIndictorModel)modelUnit;
		return (PerfIndicatorType)perfIndictorModel.getCoredbObject();
	}
	
	public void commit() {
	}

}
