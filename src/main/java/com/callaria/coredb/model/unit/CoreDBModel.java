/*
 * Wraps a CoreDB model object as the root unit of a model tree, and carries a model version that
 * it writes to and reads from XML alongside the inherited content. When its children are built,
 * each non-empty list on the object becomes a group of model units made by the factory singleton.
 * Each group is stored in the inherited sub-unit map under a unit class name. Upgrade checks
 * compare this root's version with another root's.
 */
package com.callaria.coredb.model.unit;

import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.coredb.entity.ReferType;
import com.callaria.coredb.model.entity.CoreDBModelObject;
import com.callaria.coredb.model.entity.ModelVersion;
import com.callaria.coredb.model.logic.ModelLogic;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class CoreDBModel extends AbstractHierarchicalModelUnit {

    public CoreDBModel() {

    }

    public CoreDBModel(CoreDBModelObject coredbObject) {
        super(coredbObject);

    }

    /**
     * Returns true for any argument, so comparing two roots never reports a difference at this
     * level.
     */
    @Override
    public boolean compare(com.callaria.coredb.model.util.Comparable other) {
        return true;
    }

    @Override
    public boolean attributeEquals(ModelUnit other) {
        return true;
    }

    /**
     * 判断是否支持从另一个版本升级到当前版本
     */
    @Override
    public boolean supportUpgradeTo(ModelUnit tgt) {
        // A target that is not a CoreDBModel can never be upgraded to, so the answer is false.
        if (tgt instanceof CoreDBModel) {
            final ModelVersion tgtVersion = ((CoreDBModel) tgt).getCoreDBModelObject().getVersion();
            final ModelVersion oriVersion = this.getCoreDBModelObject().getVersion();
            // With no version on this unit the upgrade is allowed outright; otherwise the double
            // negation reduces to the plain result of ModelLogic.isSupportUpgrade, called with the
            // target version first and this unit's version second.
            if (oriVersion != null)
                return !(!ModelLogic.isSupportUpgrade(tgtVersion, oriVersion));
            else
                return true;
        }
        return false;
    }

    @Override
    public void fromXml(Element ele) {
        // Parent content is read first, then the Version child is parsed into a fresh ModelVersion
        // that replaces the version the object held.
        super.fromXml(ele);
        Element versionElement = ele.element("Version");
        ModelVersion version = new ModelVersion();
        version.fromXml(versionElement);
        this.getCoreDBModelObject().setVersion(version);
    }

    @Override
    public void toXml(Element ele) {
        // Requires a version on the object, since its toXml is called directly; the Version
        // element is added before the parent writes, so it comes first among the children.
        Element versionElement = this.getCoreDBModelObject().getVersion().toXml();
        ele.add(versionElement);
        super.toXml(ele);
    }

    /**
     * Builds six child groups in a fixed order; each helper skips a null or empty list and leaves
     * that key out of the map.
     */
    @Override
    protected void setSubModelUnits() {
        setReferTypes();
        setBizCodeTypes();
        setStateIndictors();
        setPerfIndictors();
        setPerfGroupIndictors();
        setRootTemplets();
    }

    private void setPerfIndictors() {
        List<PerfIndicatorType> perfIncidtorTypes = getCoreDBModelObject().getPerfIndicatorTypes();
        if (perfIncidtorTypes != null && perfIncidtorTypes.size() > 0) {
            // The indicator, code and refer type groups get a fixed level of 1, while root
            // templates use this unit's level plus one; the cast is unchecked, so the element type
            // depends on the unit class the registry maps each data class to.
            final List<PerfIndictorModel> perfIndictorModels = (List<PerfIndictorModel>) ModelUnitFactory.getInstance().bacthCreateInstanceWithData(perfIncidtorTypes, 1);
            getSubUnits().put(PerfIndictorModel.class.getName(), perfIndictorModels);
        }
    }

    private void setPerfGroupIndictors() {
        List<PerfIndicatorTypeGroup> perfIndicatorTypeGroups = getCoreDBModelObject().getPerfIndicatorTypeGroups();
        if (perfIndicatorTypeGroups != null && perfIndicatorTypeGroups.size() > 0) {
            final List<PerfIndictorGroupModel> perfIndictorGroupModels = (List<PerfIndictorGroupModel>) ModelUnitFactory.getInstance().bacthCreateInstanceWithData(perfIndicatorTypeGroups, 1);
            getSubUnits().put(PerfIndictorGroupModel.class.getName(), perfIndictorGroupModels);
        }
    }

    private void setStateIndictors() {
        List<StateIndicatorType> stateIndicatorTypes = getCoreDBModelObject().getStateIndicatorTypes();
        if (stateIndicatorTypes != null && stateIndicatorTypes.size() > 0) {
            final List<StateIndictorModel> stateIndictorModels = (List<StateIndictorModel>) ModelUnitFactory.getInstance().bacthCreateInstanceWithData(stateIndicatorTypes, 1);
            getSubUnits().put(StateIndictorModel.class.getName(), stateIndictorModels);
        }
    }

    private void setBizCodeTypes() {
        final List<BizCodeBean> bizCodeTypes = getCoreDBModelObject().getBizCodeTypes();
        if (bizCodeTypes != null && bizCodeTypes.size() > 0) {
            // Here the unit class is named explicitly instead of being looked up from the data
            // object's class.
            final List<BizCodeTypeModel> bizCodeTypeUnits = (List<BizCodeTypeModel>) ModelUnitFactory.getInstance().bacthCreateInstanceWithData(bizCodeTypes, BizCodeTypeModel.class.getName(), 1);
            getSubUnits().put(BizCodeTypeModel.class.getName(), bizCodeTypeUnits);
        }
    }

    private void setReferTypes() {
        final List<ReferType> referTypes = getCoreDBModelObject().getReferTypes();
        if (referTypes != null && referTypes.size() > 0) {
            final List<ModelUnit> referTypeUnits = (List<ModelUnit>) ModelUnitFactory.getInstance().bacthCreateInstanceWithData(referTypes, 1);
            getSubUnits().put(ReferTypeModel.class.getName(), referTypeUnits);
        }
    }

    private void setRootTemplets() {
        final List<Template> roots = getCoreDBModelObject().getRootTemplets();
        if (roots != null && roots.size() > 0) {
            final List<Template> rootTemplates = new ArrayList<Template>();
            final List<RelationshipType> rootRelationshipTypes = new ArrayList<RelationshipType>();
            // Relationship types are also templates, so they are split off first: roots [T1, R1,
            // T2] put two units under the TempletModel key and one under the RelationshipTypeModel
            // key.
            for (Template root : roots) {
                if (root instanceof RelationshipType) {
                    rootRelationshipTypes.add((RelationshipType) root);
                } else {
                    rootTemplates.add(root);
                }
            }
            // Both keys are written even when one side is empty, because a batch call on an empty
            // list returns an empty list.
            final List<TempletModel> unitTemplates = (List<TempletModel>) ModelUnitFactory.getInstance().bacthCreateInstanceWithData(rootTemplates, getLevel() + 1);
            getSubUnits().put(TempletModel.class.getName(), unitTemplates);
            final List<RelationshipTypeModel> unitRelationshipTypes = (List<RelationshipTypeModel>) ModelUnitFactory.getInstance().bacthCreateInstanceWithData(rootRelationshipTypes, getLevel() + 1);
            getSubUnits().put(RelationshipTypeModel.class.getName(), unitRelationshipTypes);
        }
    }

    public CoreDBModelObject getCoreDBModelObject() {
        return (CoreDBModelObject) getCoredbObject();
    }
}
