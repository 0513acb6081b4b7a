/*
 * Builds the child model units of a template. setSubModelUnits loads, in order, the child
 * templates and relationship types, the view configuration, the template's own attributes, its
 * performance indicator groups and its state indicator types, all keyed by the template id. Each
 * result is wrapped through ModelUnitFactory one level deeper than this unit. It is then stored in
 * the inherited sub-unit map under the class name of the model type it represents. A kind with
 * nothing found leaves its key absent, except the child-template pair.
 */
package com.callaria.coredb.model.unit;

import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.impl.service.CMDBModelServiceImpl;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.model.entity.PerfGroupTempletMapping;
import com.callaria.coredb.model.entity.StateIndictorTempletMapping;
import com.callaria.coredb.support.dynaform.form.bean.TempletViewConf;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TempletModel extends AbstractHierarchicalModelUnit implements Hierarchical, ModelUnit {

  public TempletModel() {
  }

  public TempletModel(Template templet) {
    super(templet);
  }

  @Override
  protected void setSubModelUnits() {

    // Every lookup below is keyed on the template id, so an unset object or a missing id leaves
    // the sub-unit map untouched.
    Template templet = (Template)getCoredbObject();
    if (templet == null || templet.getId() == null) {
      return ;
    }

    setChildTemplet(templet);

    setTempletViewConfModel(templet);

    setAttributes(templet);

    setPerfGroupTempletMappings(templet);

    setStateIndictorTempletMappings(templet);

  }

  /**
   * A null or empty array from the indicator facade stores nothing, so the key is absent rather
   * than mapped to an empty list.
   */
  private void setPerfGroupTempletMappings(Template templet) {
    PerfIndicatorTypeGroup[] perfIndicatorTypeGroups = IndictorFacade.getInstance().getTempletPerfIndicatorTypeGroup(templet.getId());
    if (perfIndicatorTypeGroups != null && perfIndicatorTypeGroups.length > 0) {
      List<PerfGroupTempletMappingModel> perfGroupTempletMappingModels = makePerfGroupTempletMappingModels(perfIndicatorTypeGroups, templet.getId());
      getSubUnits().put(PerfGroupTempletMappingModel.class.getName(), perfGroupTempletMappingModels);
    }
  }

  /**
   * 说明 根据性能指标组生成对应的模型单元表现对象
   */
  private List<PerfGroupTempletMappingModel> makePerfGroupTempletMappingModels(PerfIndicatorTypeGroup[] perfIndicatorTypeGroups, String templetId) {
    // One mapping per group, each pairing that group's id with the same template id; three groups
    // give three mappings, all turned into model units at this unit's level plus one.
    List<PerfGroupTempletMapping> perfGroupTempletMappings = new LinkedList<PerfGroupTempletMapping>();

    for (PerfIndicatorTypeGroup perfIndicatorTypeGroup : perfIndicatorTypeGroups) {
      PerfGroupTempletMapping perfGroupTempletMapping = new PerfGroupTempletMapping();
      perfGroupTempletMapping.setGroupId(perfIndicatorTypeGroup.getId());
      perfGroupTempletMapping.setTempletId(templetId);
      perfGroupTempletMappings.add(perfGroupTempletMapping);
    }

    // The factory's return is cast unchecked to the mapping model list type.
    List<PerfGroupTempletMappingModel> perfGroupTempletMappingModels = (List<PerfGroupTempletMappingModel>)ModelUnitFactory.getInstance().bacthCreateInstanceWithData(perfGroupTempletMappings, getLevel() + 1);

    return perfGroupTempletMappingModels;
  }

  /**
   * 说明 根据状态指标获取模板生成的对应模型单元表现对象
   */
  private void setStateIndictorTempletMappings(Template templet) {
    // Same pattern as the performance groups: nothing is stored unless the facade returns at least
    // one state indicator type.
    StateIndicatorType[] stateIndicatorTypes = IndictorFacade.getInstance().getTempletStateIndicatorType(templet.getId());
    if (stateIndicatorTypes != null && stateIndicatorTypes.length > 0) {
      List<StateIndictorTempletMappingModel> stateIndictorTempletMappingModels = makeStateIndictorTempletMappingModels(stateIndicatorTypes, templet.getId());
      getSubUnits().put(StateIndictorTempletMappingModel.class.getName(), stateIndictorTempletMappingModels);
    }
  }

  /**
   * 说明 根据状态指标生成对应的状态指标与模板表现对象
   */
  private List<StateIndictorTempletMappingModel> makeStateIndictorTempletMappingModels(StateIndicatorType[] stateIndicatorTypes, String templetId) {
    // Each state indicator type becomes a mapping carrying its type id and this template id, built
    // in array order.
    List<StateIndictorTempletMapping> stateIndictorTempletMappings = new LinkedList<StateIndictorTempletMapping>();

    for (StateIndicatorType stateIndicatorType : stateIndicatorTypes) {
      StateIndictorTempletMapping stateIndictorTempletMapping = new StateIndictorTempletMapping();

      stateIndictorTempletMapping.setTypeId(stateIndicatorType.getId());
      stateIndictorTempletMapping.setTempletId(templetId);

      stateIndictorTempletMappings.add(stateIndictorTempletMapping);
    }

    List<StateIndictorTempletMappingModel> stateIndictorTempletMappingModels = (List<StateIndictorTempletMappingModel>)ModelUnitFactory.getInstance().bacthCreateInstanceWithData(stateIndictorTempletMappings, getLevel() + 1);

    return stateIndictorTempletMappingModels;
  }

  /**
   * 设置模板属性
   */
  private void setAttributes(Template templet) {

    // The full Templet entity is loaded separately because the attribute list comes from its
    // getAttrsOfSelf, not from the Template object passed in; a null load leaves attributes null
    // and nothing is stored.
    Templet temp = CoreDBFactory.getInstance().getTempletFacade().loadTemplet(templet.getId());
    List<Attribute> attributes = null;
    if (temp != null) {
      attributes = temp.getAttrsOfSelf();
    }

    //根据获取的模板属性列表创建针对的属性模型单元表现对象数组,并放入子模型单元表现层当中
    if(attributes != null && attributes.size() > 0) {
      // The batch result is stored under AttributeModel's class name, at this unit's level plus
      // one.
      List<TempletModel> attributeModelUnits = (List<TempletModel>)ModelUnitFactory.getInstance().bacthCreateInstanceWithData (attributes, getLevel() + 1);
      getSubUnits().put(AttributeModel.class.getName(), attributeModelUnits);
    }
  }

  /**
   * 说明  根据给定的模型单元表现对象生成视图表现模型
   * @param templet 模型单元电值表现对象封装类
   */
  private void setTempletViewConfModel(Template templet) {
    // The view configuration is a single optional unit, so it is stored as one ModelUnit rather
    // than a list.
    TempletViewConf templetViewConf = CoreDBFactory.getInstance().getTempletViewConfFacade().loadTempletViewConf(templet.getId());
    if (templetViewConf != null) {
      ModelUnit templetViewConfModel = ModelUnitFactory.getInstance().createInstanceWithData(templetViewConf, getLevel() + 1);
      getSubUnits().put(TempletViewConfModel.class.getName(), templetViewConfModel);
    }
  }

  /**
   * 设置与该模型有关的子模板和子关系模板
   */
  @SuppressWarnings("unchecked")
  protected void setChildTemplet(Template templet) {
    // Children come back as Template instances, and relationship types are told apart with
    // instanceof so each kind gets its own model class.
    Template[] childs = CMDBModelServiceImpl.getDefault().getTemplateByParentId(templet.getId());
    if (childs != null && childs.length > 0) {
      //封装模板和关系模板集合
      List<Template> childTemplates = new ArrayList<Template>();
      List<RelationshipType> childRelationshipTypes = new ArrayList<RelationshipType>();
      for (Template child : childs) {
        if (child instanceof RelationshipType) {
          childRelationshipTypes.add((RelationshipType)child);
        } else {
          childTemplates.add(child);
        }
      }

      // Both keys are written whenever there is at least one child, so one of them may hold the
      // result of a batch over an empty list.
      List<TempletModel> unitTemplates = (List<TempletModel>)ModelUnitFactory.getInstance().bacthCreateInstanceWithData(childTemplates, getLevel() + 1);
      getSubUnits().put(TempletModel.class.getName(), unitTemplates);

      List<RelationshipTypeModel> unitRelationshipTypes = (List<RelationshipTypeModel>)ModelUnitFactory.getInstance().bacthCreateInstanceWithData(childRelationshipTypes, getLevel() + 1);
      getSubUnits().put(RelationshipTypeModel.class.getName(), unitRelationshipTypes);
    }
  }

  /**
   * Used as the create-task sort key, so templates sort before units with a higher value, such as
   * view configurations at 9.
   */
  public int getCreatePriority() {
    return 8;
  }
}
