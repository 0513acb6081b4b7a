/*
 * Delete task: runs the handler's delete and sorts by ascending priority. Level and task id are
 * reversed, so deeper units and later tasks come first and children are removed before their
 * parents.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.model.unit.ModelUnit;

public class ModelUnitDeleteTask extends AbstractModelUnitUpgradeTask {

	ModelUnitDeleteTask(ModelUnit unit, ModelUnitUpgradeHandler handler) {
		super(unit, handler);
	}
	
	public void execute() {
		handler.delete(unit);
	}

	public int compareTo(AbstractModelUnitUpgradeTask o) {
	  // A task of another kind compares as equal.
	  if (o instanceof ModelUnitDeleteTask == false) {
	    return 0;
	  }

		ModelUnitDeleteTask otherTask = (ModelUnitDeleteTask)o;
		int thisPriority = getMethodPriority();
		int thatPriority = otherTask.getMethodPriority();
		if (thisPriority != thatPriority) {
			return thisPriority - thatPriority;
		}
		if (otherTask.unit.getLevel() != unit.getLevel()) {
			// Reversed order: a level 2 unit against a level 1 unit gives 1 - 2 = -1, so the
			// deeper unit sorts first.
			return otherTask.unit.getLevel() - unit.getLevel();
		}
		return otherTask.taskId - taskId;
	}

	@Override
	protected String getMethodName() {
		return "delete";
	}
	
}
