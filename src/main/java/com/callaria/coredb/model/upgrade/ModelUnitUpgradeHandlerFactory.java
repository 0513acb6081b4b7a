/*
 * Resolves the upgrade handler for a model-unit class. The implementation's class name comes from
 * ModelMappingRegistry and is instantiated through its no-argument constructor. The instance is
 * wrapped in a dynamic proxy driven by ModelUnitUpgradeInvocationHandler. The proxy is cached per
 * class in a static map, so later calls reuse it.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.coredb.model.ModelMappingRegistry;
import com.callaria.coredb.model.unit.ModelUnit;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class ModelUnitUpgradeHandlerFactory {

	private static Map<Class, ModelUnitUpgradeHandler> map = new HashMap<Class, ModelUnitUpgradeHandler>();

	private static ModelUnitUpgradeHandler createModelUnitUpgradeHandler(Class<? extends ModelUnit> clazz) {
		String clzName = ModelMappingRegistry.getModelUnitUpgradeHandlerClassNameByModelUnitClassName(clazz.getName());
		ModelUnitUpgradeHandler result = null;
		try {
			// Any failure here is rethrown as EnvironmentException: an unknown class, no
			// accessible no-argument constructor, or a class that is not a handler.
			result = (ModelUnitUpgradeHandler) Class.forName(clzName).newInstance();
		} catch (Exception e) {
			throw new EnvironmentException("创建ModelUnitUpgradeHandler的实例失败:", e);
		}
		ModelUnitUpgradeInvocationHandler handler = new ModelUnitUpgradeInvocationHandler(result);
		// The proxy implements only the handler interface, so callers cannot cast it back to the
		// concrete class.
		return (ModelUnitUpgradeHandler) Proxy.newProxyInstance(result.getClass().getClassLoader(),
				new Class[] { ModelUnitUpgradeHandler.class }, handler);
	}

	public static ModelUnitUpgradeHandler getModelUnitUpgradeHandler(Class<? extends ModelUnit> clz) {
		// Caching keeps one handler per model class, which matters for handlers that buffer
		// creates until commit.
		ModelUnitUpgradeHandler handler = map.get(clz);
		if (handler == null) {
			handler = createModelUnitUpgradeHandler(clz);
			map.put(clz, handler);
		}
		return handler;
	}

}
