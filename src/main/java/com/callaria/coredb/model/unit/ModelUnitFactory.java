/*
 * Turns CoreDB data objects into model units by reflection. The unit class comes either from an
 * explicit class name or from the name the mapping registry pairs with the data object's class.
 * Batch variants run the single-object path over a list and can then set a tree level on every
 * result, which needs the units to be AbstractModelUnit subclasses. Reflective failures are
 * rethrown as EnvironmentException.
 */
package com.callaria.coredb.model.unit;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.coredb.model.ModelMappingRegistry;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModelUnitFactory {

    private static final Log logger = LogFactory.getLog(ModelUnitFactory.class);

    private static ModelUnitFactory _instance;

    /**
     * Lazily creates the single shared factory on the first call; the factory keeps no
     * per-instance state.
     */
    public static ModelUnitFactory getInstance() {
        if (_instance == null) {
            _instance = new ModelUnitFactory();
        }
        return _instance;
    }

    private ModelUnitFactory() {

    }

    /**
     * Uses the public no-argument constructor, which is why every unit class keeps an empty one; a
     * missing class, a class that isn't a ModelUnit or a failing constructor all surface as
     * EnvironmentException.
     */
    public ModelUnit createInstance(String className) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("建立对象[class: %s]", className));
        }
        try {
            Class clz = Class.forName(className);
            return (ModelUnit) clz.newInstance();
        } catch (Exception e) {
            throw new EnvironmentException(String.format("创建ModelUnit的实例失败。错误：%s", e), e);
        }
    }

    public ModelUnit createInstanceWithData(Object coredbObject, String modelUnitClassName) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("建立对象[data: %s, class: %s]", coredbObject, modelUnitClassName));
        }
        ModelUnit modelUnit = null;
        try {
            Class clz = Class.forName(modelUnitClassName);
            // The constructor is looked up by the data object's exact runtime class, so one
            // declaring only a supertype is not found; a null data object throws
            // NullPointerException here, which is wrapped too.
            return (ModelUnit) clz.getConstructor(coredbObject.getClass()).newInstance(coredbObject);
        } catch (Exception e) {
            throw new EnvironmentException(String.format("创建ModelUnit的实例失败，错误：%s", e), e);
        }
    }

    public ModelUnit createInstanceWithData(Object coredbObject) {
        // An unmapped data class raises EnvironmentException before any reflection is tried.
        final String modelUnitClassName = ModelMappingRegistry.getModelUnitClassNameByCoredbObjectClassName(coredbObject.getClass().getName());
        if (modelUnitClassName == null) {
            throw new EnvironmentException(String.format("无法获取模型数据[%s]对应的模型描述类", coredbObject));
        }
        return createInstanceWithData(coredbObject, modelUnitClassName);
    }

    public List<? extends ModelUnit> bacthCreateInstanceWithData(List coredbObjects, String modelUnitClassName) {
        final List<ModelUnit> list = new LinkedList<ModelUnit>();
        // Results keep input order; an empty list yields an empty list, and the first failure
        // aborts the whole batch.
        for (Object coredbObject : coredbObjects) {
            final ModelUnit modelUnit = createInstanceWithData(coredbObject, modelUnitClassName);
            list.add(modelUnit);
        }
        return list;
    }


    public List<? extends ModelUnit> bacthCreateInstanceWithData(List coredbObjects) {
        final List<ModelUnit> list = new LinkedList<ModelUnit>();
        for (Object coredbObject : coredbObjects) {
            final ModelUnit modelUnit = createInstanceWithData(coredbObject);
            list.add(modelUnit);
        }
        return list;
    }

    public ModelUnit createInstance(String typeName, int level) {
        // The level is set after construction, so the unit must be an AbstractModelUnit or the
        // cast fails.
        AbstractModelUnit modelUnit = (AbstractModelUnit) createInstance(typeName);
        modelUnit.setLevel(level);
        return modelUnit;
    }


    public List<? extends ModelUnit> bacthCreateInstanceWithData(List coredbObjects, int level) {
        final List<? extends ModelUnit> modelUnits = bacthCreateInstanceWithData(coredbObjects);
        // A second pass sets the same level on every unit in the finished list.
        for (ModelUnit modelUnit : modelUnits) {
            ((AbstractModelUnit) modelUnit).setLevel(level);
        }
        return modelUnits;
    }

    public List<? extends ModelUnit> bacthCreateInstanceWithData(List coredbObjects, String modelUnitClassName, int level) {
        final List<? extends ModelUnit> modelUnits = bacthCreateInstanceWithData(coredbObjects, modelUnitClassName);
        for (ModelUnit modelUnit : modelUnits) {
            ((AbstractModelUnit) modelUnit).setLevel(level);
        }
        return modelUnits;
    }

    public ModelUnit createInstanceWithData(Object coredbObject, int level) {
        final ModelUnit modelUnit = createInstanceWithData(coredbObject);
        ((AbstractModelUnit) modelUnit).setLevel(level);
        return modelUnit;
    }


}
