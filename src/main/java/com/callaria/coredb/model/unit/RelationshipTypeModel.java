/*
 * Specializes the templet unit for relationship types, whose children are other relationship types
 * fetched from the CMDB model service by parent id.
 */
package com.callaria.coredb.model.unit;

import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.impl.service.CMDBModelServiceImpl;

import java.util.Arrays;
import java.util.List;

public final class RelationshipTypeModel extends TempletModel {

    public RelationshipTypeModel() {

    }


    public RelationshipTypeModel(RelationshipType relationshipType) {
        super(relationshipType);
    }

    @Override
    protected void setChildTemplet(Template templet) {
        // Children are looked up by the given templet's id and placed one level below this unit; a
        // null or empty result adds no entry.
        RelationshipType[] childTemplets = CMDBModelServiceImpl.getDefault().getRelationshipTypeByParentId(templet.getId());
        if (childTemplets != null && childTemplets.length > 0) {
            final List<RelationshipTypeModel> childUnits = (List<RelationshipTypeModel>) ModelUnitFactory.getInstance().bacthCreateInstanceWithData(Arrays.asList(childTemplets), getLevel() + 1);
            // Stored under the RelationshipTypeModel key, as the units read from a model file hold
            // them, so that both sides pair up.
            getSubUnits().put(RelationshipTypeModel.class.getName(), childUnits);
        }
    }

    @Override
    public int getCreatePriority() {
        return 8;
    }

}
