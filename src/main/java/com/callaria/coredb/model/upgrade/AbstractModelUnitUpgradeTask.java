/*
 * Base of the create, update and delete tasks, each pairing one model unit with the handler for
 * its type. A static counter stamps every task with a sequence id in construction order.
 * getMethodPriority supplies the first sort key, and subclasses combine it with the unit level and
 * that id in compareTo. commit lets the handler flush any buffered work.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.util.ExecutePrior;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unchecked")
public abstract class AbstractModelUnitUpgradeTask implements Comparable<AbstractModelUnitUpgradeTask> {

	private static final transient Log logger = LogFactory.getLog(AbstractModelUnitUpgradeTask.class);

  /**
   * Shared by all task types and incremented once per construction, so taskId is the final
   * tie-breaker reflecting creation order.
   */
  private static int nextId = 0;
  protected int taskId = nextId++;
	protected ModelUnit unit;
	protected ModelUnitUpgradeHandler handler;

	AbstractModelUnitUpgradeTask(ModelUnit unit, ModelUnitUpgradeHandler handler) {
		this.unit = unit;
		this.handler = handler;
	}

	abstract void execute();

	public void commit() {
	  handler.commit();
  }

	public ModelUnit getUnit() {
    return unit;
  }

	protected abstract String getMethodName();

	protected int getMethodPriority() {
		Method method = null;
		if (getMethodName().equals("create")) {
			return unit.getCreatePriority();
		} else {
			try {
				method = handler.getClass().getMethod(getMethodName(), ModelUnit.class);
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("获取方法优先级异常，将采用默认优先级！", e);
				}
				return Integer.MAX_VALUE;
			}
			if (method.isAnnotationPresent(ExecutePrior.class)) {
				return method.getAnnotation(ExecutePrior.class).value();
			} else {
				return Integer.MAX_VALUE;
			}
		}
	}

	public static void main(String[] args) throws SecurityException, NoSuchMethodException {
		PerfGroupTempletMappingModelUpgradeHandler instance = new PerfGroupTempletMappingModelUpgradeHandler();
		ModelUnitUpgradeInvocationHandler handler = new ModelUnitUpgradeInvocationHandler(instance);
		Method method = handler.getClass().getMethod("create", ModelUnit.class);
		System.out.println(method.getAnnotation(ExecutePrior.class).value());
	}
}
