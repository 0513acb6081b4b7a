/*
 * Wraps one entry of a state indicator's dictionary as a leaf unit with creation priority 5, just
 * after its indicator at 4.
 */
package com.callaria.coredb.model.unit;

import com.callaria.pmdb.api.model.StateIndicatorTypeDictItem;

public class StateDictEntryModel extends AbstractModelUnit {

    public StateDictEntryModel() {

    }

    public StateDictEntryModel(StateIndicatorTypeDictItem coredbObject) {
        super(coredbObject);
    }


    @Override
    public int getCreatePriority() {
        return 5;
    }
}
