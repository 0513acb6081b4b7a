/*
 * Wraps a link between a performance group and a templet as a leaf unit. Its attribute comparison
 * always succeeds, and its creation priority is 12.
 */
package com.callaria.coredb.model.unit;

import com.callaria.coredb.model.entity.PerfGroupTempletMapping;

public class PerfGroupTempletMappingModel extends AbstractModelUnit {

    public PerfGroupTempletMappingModel() {

    }


    public PerfGroupTempletMappingModel(PerfGroupTempletMapping coredbObject) {
        super(coredbObject);
    }

    @Override
    public boolean attributeEquals(ModelUnit other) {
        return true;
    }

    @Override
    public int getCreatePriority() {
        return 12;
    }
}
