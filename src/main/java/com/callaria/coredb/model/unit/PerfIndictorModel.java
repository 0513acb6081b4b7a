/*
 * Wraps a performance indicator type as a leaf unit with creation priority 6; CoreDBModel builds
 * these from its indicator list.
 */
package com.callaria.coredb.model.unit;

import com.callaria.pmdb.api.model.PerfIndicatorType;

public class PerfIndictorModel extends AbstractModelUnit {

    public PerfIndictorModel() {

    }


    public PerfIndictorModel(PerfIndicatorType coredbObject) {
        super(coredbObject);
    }

    @Override
    public int getCreatePriority() {
        return 6;
    }
}
