/*
 * Applies upgrade tasks for mappings between performance indicator type groups and templates. Each
 * create or delete calls IndictorFacade at once, using the template id and group id stored in the
 * unit. Nothing is buffered, so update and commit have no work to do.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.model.entity.PerfGroupTempletMapping;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.PerfGroupTempletMappingModel;
import com.callaria.coredb.model.util.ExecutePrior;

public class PerfGroupTempletMappingModelUpgradeHandler implements ModelUnitUpgradeHandler {

    private IndictorFacade getIndictorFacade() {
        return IndictorFacade.getInstance();
    }

    private TempletFacade getTempletFacade() {
        return CoreDBFactory.getInstance().getTempletFacade();
    }

    @ExecutePrior(12)
    public void create(ModelUnit modelUnit) {

        PerfGroupTempletMapping mapping = extractPerfGroupTempletMapping(modelUnit);
        // Links the group to the template using the two ids from the mapping entity.
        getIndictorFacade().addPerfIndicatorTypeGroupToTemplet(mapping.getTempletId(), mapping.getGroupId());
    }

    public void update(ModelUnit modelUnit) {

    }

    public void delete(ModelUnit modelUnit) {
        PerfGroupTempletMapping mapping = extractPerfGroupTempletMapping(modelUnit);
        getIndictorFacade().removePerfIndicatorTypeGroupFromTemplet(mapping.getTempletId(), mapping.getGroupId());
    }

    private PerfGroupTempletMapping extractPerfGroupTempletMapping(ModelUnit modelUnit) {
        // The unit must be a PerfGroupTempletMappingModel; any other unit makes this cast throw
        // ClassCastException.
        PerfGroupTempletMappingModel perfGroupTempletMappingModel = (PerfGroupTempletMappingModel) modelUnit;
        return (PerfGroupTempletMapping) perfGroupTempletMappingModel.getCoredbObject();
    }

    public void commit() {

    }

}
