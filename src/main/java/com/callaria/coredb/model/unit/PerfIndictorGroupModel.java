/*
 * Represents a performance indicator group whose children are generated rather than read from its
 * data object. The group's member indicator types are fetched through the indicator facade by
 * group id. Each member becomes a mapping unit one level below the group.
 */
package com.callaria.coredb.model.unit;

import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.model.entity.PerfIndictorGroupMapping;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;

import java.util.ArrayList;
import java.util.List;

public class PerfIndictorGroupModel extends AbstractHierarchicalModelUnit {

    public PerfIndictorGroupModel() {

    }


    public PerfIndictorGroupModel(PerfIndicatorTypeGroup coredbObject) {
        super(coredbObject);
    }

    @Override
    protected void setSubModelUnits() {
        final PerfIndicatorTypeGroup perfIndictorGroup = (PerfIndicatorTypeGroup) this.getCoredbObject();
        // Without a data object no children are built.
        if (perfIndictorGroup != null) {
            final PerfIndicatorType[] perfIndicatorTypes = IndictorFacade.getInstance().getPerfIndicatorTypeGroupDetail(perfIndictorGroup.getId());
            if (perfIndicatorTypes != null && perfIndicatorTypes.length > 0) {
                List<PerfIndictorGroupMapping> perfIndictorGroupMappings = new ArrayList<PerfIndictorGroupMapping>();
                // One mapping per member type: group 7 with types 3 and 5 yields mappings (3, 7)
                // and (5, 7), stored under the mapping model's class name.
                for (PerfIndicatorType perfIndicatorType : perfIndicatorTypes) {
                    final PerfIndictorGroupMapping perfIndictorGroupMapping = new PerfIndictorGroupMapping();
                    perfIndictorGroupMapping.setTypeId(perfIndicatorType.getId());
                    perfIndictorGroupMapping.setGroupId(perfIndictorGroup.getId());
                    perfIndictorGroupMappings.add(perfIndictorGroupMapping);
                }
                // Mapping objects are matched to their unit class through the registry, so
                // PerfIndictorGroupMapping needs an entry there or the batch throws.
                final List<PerfIndictorGroupMappingModel> perfIndictorGroupMappingModels = (List<PerfIndictorGroupMappingModel>) ModelUnitFactory.getInstance().bacthCreateInstanceWithData(perfIndictorGroupMappings,  getLevel() + 1);
                getSubUnits().put(PerfIndictorGroupMappingModel.class.getName(), perfIndictorGroupMappingModels);
            }
        }
    }

    @Override
    public int getCreatePriority() {
        return 11;
    }

}
