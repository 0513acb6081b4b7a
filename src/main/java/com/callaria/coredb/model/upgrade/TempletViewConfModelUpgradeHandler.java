/*
 * Applies per-template view configuration changes through the TempletViewConfFacade, which is
 * fetched from CoreDBFactory on every call. Each TempletViewConfModel is cast to the
 * TempletViewConf it wraps, which is then inserted, updated or deleted.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.TempletViewConfModel;
import com.callaria.coredb.model.util.ExecutePrior;
import com.callaria.coredb.support.dynaform.form.bean.TempletViewConf;
import com.callaria.coredb.support.dynaform.form.logic.TempletViewConfFacade;

public class TempletViewConfModelUpgradeHandler implements ModelUnitUpgradeHandler {
	private TempletViewConfFacade getTempletViewConfFacade() {
		return CoreDBFactory.getInstance().getTempletViewConfFacade();
	}
	
	/**
	 * Tagged 10, the highest value among these handlers and above the template handlers' 8.
	 */
	@ExecutePrior(10)
	public void create(ModelUnit modelUnit) {
		TempletViewConf templetViewConf = extractTempletViewConf(modelUnit);
		getTempletViewConfFacade().insertTempletViewConf(templetViewConf);
	}

	public void update(ModelUnit modelUnit) {
		TempletViewConf templetViewConf = extractTempletViewConf(modelUnit);
		getTempletViewConfFacade().updateTempletViewConf(templetViewConf);
	}

	public void delete(ModelUnit modelUnit) {
		TempletViewConf templetViewConf = extractTempletViewConf(modelUnit);
		// Deletion is keyed by the configuration's templet id, not by an id of its own, so it
		// targets the configuration attached to that template.
		getTempletViewConfFacade().deleteTempletViewConf(templetViewConf.getTempletId());
	}

	private TempletViewConf extractTempletViewConf(ModelUnit modelUnit) {
		TempletViewConfModel templetViewConfModel = (TempletViewConfModel)modelUnit;
		return (TempletViewConf)templetViewConfModel.getCoredbObject();
	}
	
	public void commit() {
	}
}
