/*
 * Wraps one link between a performance indicator type and its group, built by
 * PerfIndictorGroupModel; attribute comparison always succeeds and creation priority is 11,
 * matching the group's.
 */
package com.callaria.coredb.model.unit;

import com.callaria.coredb.model.entity.PerfIndictorGroupMapping;

public class PerfIndictorGroupMappingModel extends AbstractModelUnit {

    public PerfIndictorGroupMappingModel() {

    }


    public PerfIndictorGroupMappingModel(PerfIndictorGroupMapping coredbObject) {
        super(coredbObject);
    }

    @Override
    public boolean attributeEquals(ModelUnit other) {
        return true;
    }

    @Override
    public int getCreatePriority() {
        return 11;
    }
}
