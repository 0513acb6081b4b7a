/*
 * Represents a state indicator type whose children are the entries of its dictionary, fetched
 * through the indicator facade by the type's id.
 */
package com.callaria.coredb.model.unit;

import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.api.model.StateIndicatorTypeDictItem;

import java.util.Arrays;
import java.util.List;

public class StateIndictorModel extends AbstractHierarchicalModelUnit {

    public StateIndictorModel() {

    }



    public StateIndictorModel(StateIndicatorType coredbObject) {
        super(coredbObject);
    }

    @Override
    protected void setSubModelUnits() {
        // The data object is dereferenced directly, so it must be set before children are built.
        final StateIndicatorType stateIndictorType = (StateIndicatorType) this.getCoredbObject();
        final StateIndicatorTypeDictItem[] stateDictEntries = IndictorFacade.getInstance().getStateIndicatorTypeDict(stateIndictorType.getId());
        if (stateDictEntries != null && stateDictEntries.length > 0) {
            final List<StateIndicatorTypeDictItem> entries = Arrays.asList(stateDictEntries);
            // Each entry becomes a StateDictEntryModel one level below this indicator; a null or
            // empty dictionary leaves the key out of the map.
            final List<StateDictEntryModel> stateDictEntryModels = (List<StateDictEntryModel>) ModelUnitFactory.getInstance().bacthCreateInstanceWithData(entries, getLevel() + 1);
            getSubUnits().put(StateDictEntryModel.class.getName(), stateDictEntryModels);
        }
    }

    @Override
    public int getCreatePriority() {
        return 4;
    }
}
