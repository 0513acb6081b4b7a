/*
 * Wraps a reference type as a leaf unit; its creation priority of 1 is the lowest among these
 * units.
 */
package com.callaria.coredb.model.unit;

import com.callaria.coredb.entity.ReferType;

public class ReferTypeModel extends AbstractModelUnit {

    public ReferTypeModel() {

    }


    public ReferTypeModel(ReferType coredbObject) {
        super(coredbObject);
    }

    @Override
    public int getCreatePriority() {
        return 1;
    }
}
