/*
 * Batches changes to the mappings between indicator types and indicator groups. Created and
 * deleted mappings are buffered in static lists and sent to IndictorFacade one group per call.
 * create and delete flush the buffers when the direction or the group changes, and commit flushes
 * whatever remains. Because the lists are static, every instance and thread shares them.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.model.entity.PerfIndictorGroupMapping;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.PerfIndictorGroupMappingModel;
import com.callaria.coredb.model.util.ExecutePrior;

import java.util.ArrayList;
import java.util.List;

public class PerfIndictorGroupMappingModelUpgradeHandler implements ModelUnitUpgradeHandler {
    
    /**
     * Every buffered element has the same group id as element 0, and create and delete keep this
     * true by flushing before the group changes.
     */
    private static List<PerfIndictorGroupMapping> creates = new ArrayList<PerfIndictorGroupMapping>();

    private static List<PerfIndictorGroupMapping> deletes = new ArrayList<PerfIndictorGroupMapping>();

    private IndictorFacade getIndictorFacade() {
        return IndictorFacade.getInstance();
    }

    @ExecutePrior(11)
    public void create(ModelUnit modelUnit) {

        PerfIndictorGroupMapping perfIndictorGroupMapping = extractPerfIndictorGroupMapping(modelUnit);
        // Pending deletes are sent before any create is buffered, so changes reach the facade in
        // the order they arrived.
        if (!deletes.isEmpty()) {
            commit();
        }
        // For example, with creates buffered for group 5, a mapping for group 7 triggers commit,
        // which sends group 5's type ids; the buffer then holds only group 7.
        if (!creates.isEmpty()
                && !creates.get(0).getGroupId().equals(perfIndictorGroupMapping.getGroupId())) {
            commit();
        }
        creates.add(perfIndictorGroupMapping);
    }

    public void update(ModelUnit modelUnit) {

    }

    public void delete(ModelUnit modelUnit) {

        PerfIndictorGroupMapping perfIndictorGroupMapping = extractPerfIndictorGroupMapping(modelUnit);
        // Mirrors create: pending creates are flushed first, then the buffer is flushed if the
        // incoming group differs.
        if (!creates.isEmpty()) {
            commit();
        }
        if (!deletes.isEmpty()
                && !deletes.get(0).getGroupId().equals(perfIndictorGroupMapping.getGroupId())) {
            commit();
        }
        deletes.add(perfIndictorGroupMapping);
    }

    private PerfIndictorGroupMapping extractPerfIndictorGroupMapping(ModelUnit modelUnit) {
        PerfIndictorGroupMappingModel perfIndictorGroupMappingModel = (PerfIndictorGroupMappingModel) modelUnit;
        return (PerfIndictorGroupMapping) perfIndictorGroupMappingModel.getCoredbObject();
    }

    /**
     * Sends the buffered creates, then the deletes, each as a single call per group, and empties
     * each list after its call. When both lists are empty, it does nothing.
     */
    public void commit() {
        if (!creates.isEmpty()) {
            List<Integer> typeIds = convert(creates);
            getIndictorFacade().addPerfIndicatorTypeToGroup(
                        creates.get(0).getGroupId(), typeIds);
            creates.clear();
        }
        if (!deletes.isEmpty()) {
            List<Integer> typeIds = convert(deletes);
            getIndictorFacade().removePerfIndicatorTypeFromGroup(deletes.get(0).getGroupId(), typeIds);
            deletes.clear();
        }
    }
    
    /**
     * Collects the type ids in buffer order, giving the list that the facade's group calls take.
     */
    private List<Integer> convert(List<PerfIndictorGroupMapping> objs) {
        List<Integer> result = new ArrayList<Integer>(objs.size());
        for (PerfIndictorGroupMapping obj : objs) {
            result.add(obj.getTypeId());
        }
        return result;
    }

}
