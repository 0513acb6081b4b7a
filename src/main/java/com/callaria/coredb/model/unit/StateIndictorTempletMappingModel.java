/*
 * Wraps a link between a state indicator and a templet as a leaf unit; attribute comparison always
 * succeeds, and its creation priority of 13 is the highest here.
 */
package com.callaria.coredb.model.unit;

import com.callaria.coredb.model.entity.StateIndictorTempletMapping;

public class StateIndictorTempletMappingModel  extends AbstractModelUnit {

    public StateIndictorTempletMappingModel() {

    }


    public StateIndictorTempletMappingModel(StateIndictorTempletMapping coredbObject) {
        super(coredbObject);
    }

    @Override
    public boolean attributeEquals(ModelUnit other) {
        return true;
    }

    @Override
    public int getCreatePriority() {
        return 13;
    }
}
