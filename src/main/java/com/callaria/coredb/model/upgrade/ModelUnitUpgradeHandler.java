/*
 * Per-type contract for applying one model unit by create, update or delete, plus commit to flush
 * buffered work.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.model.unit.ModelUnit;

public interface ModelUnitUpgradeHandler {

	public void create(ModelUnit modelUnit);

	public void update(ModelUnit modelUnit);

	public void delete(ModelUnit modelUnit);

	public void commit();
}
