/*
 * Writes state-indicator dictionary items through IndictorFacade, casting each StateDictEntryModel
 * to the StateIndicatorTypeDictItem it wraps. Create, update and delete each map to one facade
 * call, and nothing is held between calls.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.StateDictEntryModel;
import com.callaria.coredb.model.util.ExecutePrior;
import com.callaria.pmdb.api.model.StateIndicatorTypeDictItem;

public class StateDictEntryModelUpgradeHandler implements ModelUnitUpgradeHandler {
	private IndictorFacade getIndictorFacade() {
		return IndictorFacade.getInstance();
	}
	
	/**
	 * Tagged 4, just below the state indicator type handler's 5.
	 */
	@ExecutePrior(4)
	public void create(ModelUnit modelUnit) {
		StateIndicatorTypeDictItem stateDictEntry = extractStateDictEntry(modelUnit);
		getIndictorFacade().insertStateIndicatorTypeDict(stateDictEntry);
	}

	public void update(ModelUnit modelUnit) {
		StateIndicatorTypeDictItem stateDictEntry = extractStateDictEntry(modelUnit);
		getIndictorFacade().updateStateIndicatorTypeDict(stateDictEntry);
	}

	public void delete(ModelUnit modelUnit) {
		StateIndicatorTypeDictItem stateDictEntry = extractStateDictEntry(modelUnit);
		// Unlike the other handlers here, delete passes the whole item rather than an id, so the
		// facade receives every field of the entry.
		getIndictorFacade().deleteStateIndicatorTypeDict(stateDictEntry);
	}

	private StateIndicatorTypeDictItem extractStateDictEntry(ModelUnit modelUnit) {
		StateDictEntryModel stateDictEntryModel = (StateDictEntryModel)modelUnit;
		return (StateIndicatorTypeDictItem)stateDictEntryModel.getCoredbObject();
	}
		
	public void commit() {
	}
}
