/*
 * Applies reference type changes by unwrapping a ReferTypeModel to its ReferType and calling the
 * ReferenceFacade, which is fetched from CoreDBFactory on every call. Creates insert, updates
 * overwrite, and deletes remove by id.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.entity.ReferType;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.logic.ReferenceFacade;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.ReferTypeModel;
import com.callaria.coredb.model.util.ExecutePrior;

public class ReferTypeModelUpgradeHandler implements ModelUnitUpgradeHandler {
	private ReferenceFacade getReferenceFacade() {
		return CoreDBFactory.getInstance().getReferenceFacade();
	}
	
	/**
	 * Tagged 1, the lowest value among the handlers here.
	 */
	@ExecutePrior(1)
	public void create(ModelUnit modelUnit) {
		ReferType referType = extractReferType(modelUnit);
		getReferenceFacade().insertReferType(referType);
	}

	public void update(ModelUnit modelUnit) {
		ReferType referType = extractReferType(modelUnit);
		getReferenceFacade().updateReferType(referType);
	}

	public void delete(ModelUnit modelUnit) {
		ReferType referType = extractReferType(modelUnit);
		// Built-in reference types are never deleted: the method returns without touching the
		// facade, so a delete of one is silently ignored.
		if (referType.isBuiltin())
			return;
		getReferenceFacade().deleteReferType(referType.getId());
	}

	private ReferType extractReferType(ModelUnit modelUnit) {
		ReferTypeModel referTypeModel = (ReferTypeModel)modelUnit;
		return (ReferType)referTypeModel.getCoredbObject();
	}
	
	public void commit() {
	}
}
