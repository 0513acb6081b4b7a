/*
 * Update task: runs the handler's update and sorts by ascending priority. As in deletes, deeper
 * units and later-created tasks sort first.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.model.unit.ModelUnit;

public class ModelUnitUpdateTask extends AbstractModelUnitUpgradeTask {

	ModelUnitUpdateTask(ModelUnit unit, ModelUnitUpgradeHandler handler) {
		super(unit, handler);
	}

	public void execute() {
	  handler.update(unit);
	}

	public int compareTo(AbstractModelUnitUpgradeTask o) {
	  // A non-update task compares as equal.
	  if (o instanceof ModelUnitUpdateTask == false) {
	    return 0;
	  }

		ModelUnitUpdateTask otherTask = (ModelUnitUpdateTask)o;
		int thisPriority = getMethodPriority();
		int thatPriority = otherTask.getMethodPriority();
		if (thisPriority != thatPriority) {
			return thisPriority - thatPriority;
		}
		if (otherTask.unit.getLevel() != unit.getLevel()) {
			return otherTask.unit.getLevel() - unit.getLevel();
		}
		return otherTask.taskId - taskId;
	}

	@Override
	protected String getMethodName() {
		return "update";
	}

}
