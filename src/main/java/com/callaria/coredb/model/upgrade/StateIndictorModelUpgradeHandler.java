/*
 * Applies state indicator type changes: the StateIndictorModel is unwrapped to a
 * StateIndicatorType and handed to the singleton IndictorFacade to add, update or delete. The
 * facade is looked up on every call rather than held in a field.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.StateIndictorModel;
import com.callaria.coredb.model.util.ExecutePrior;
import com.callaria.pmdb.api.model.StateIndicatorType;

public class StateIndictorModelUpgradeHandler implements ModelUnitUpgradeHandler {
	private IndictorFacade getIndictorFacade() {
		return IndictorFacade.getInstance();
	}
	
	/**
	 * Tagged 5, between the dictionary item handler's 4 and the performance indicator handler's 6.
	 */
	@ExecutePrior(5)
	public void create(ModelUnit modelUnit) {
		StateIndicatorType stateIndicatorType = extractStateIndictor(modelUnit);
		getIndictorFacade().addStateIndicatorType(stateIndicatorType);
	}

	public void update(ModelUnit modelUnit) {
		StateIndicatorType stateIndicatorType = extractStateIndictor(modelUnit);
		getIndictorFacade().updateStateIndicatorType(stateIndicatorType);
	}

	public void delete(ModelUnit modelUnit) {
		StateIndicatorType stateIndicatorType = extractStateIndictor(modelUnit);
		// Deletion is by id.
		getIndictorFacade().deleteStateIndicatorType(stateIndicatorType.getId());
	}

	private StateIndicatorType extractStateIndictor(ModelUnit modelUnit) {
		StateIndictorModel stateIndictorModel = (StateIndictorModel)modelUnit;
		return (StateIndicatorType)stateIndictorModel.getCoredbObject();
	}
	
	public void commit() {
	}
	
}
