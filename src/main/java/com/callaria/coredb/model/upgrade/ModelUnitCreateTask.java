/*
 * Create task: runs the handler's create and sorts by ascending priority, then shallower unit
 * level first, then earlier task id. Two templates at priority 8 on levels 1 and 2 therefore run
 * parent before child.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.model.unit.ModelUnit;

public class ModelUnitCreateTask extends AbstractModelUnitUpgradeTask {

	ModelUnitCreateTask(ModelUnit unit, ModelUnitUpgradeHandler handler) {
		super(unit, handler);
	}

	public void execute() {
		handler.create(unit);
	}

	public int compareTo(AbstractModelUnitUpgradeTask o) {
	  // Any task that is not a create task compares as equal.
	  if (o instanceof ModelUnitCreateTask == false) {
	    return 0;
	  }

		ModelUnitCreateTask otherTask = (ModelUnitCreateTask)o;
		int thisPriority = getMethodPriority();
		int thatPriority = otherTask.getMethodPriority();
		if (thisPriority != thatPriority) {
			return thisPriority - thatPriority;
		}
		if (unit.getLevel() != otherTask.unit.getLevel()) {
			return unit.getLevel() - otherTask.unit.getLevel();
		}
		// Equal priority and level fall back to construction order via the shared counter.
		return taskId - otherTask.taskId;
	}

	@Override
	protected String getMethodName() {
		return "create";
	}
	
	@Override
	public String toString() {
	  return String.format("ModelUnitCreateTask[%s]", unit);
	}

}
