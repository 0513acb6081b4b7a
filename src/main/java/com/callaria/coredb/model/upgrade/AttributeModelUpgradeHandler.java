/*
 * Applies attribute model units to the template facade. Updates and deletes are sent at once.
 * Creates are held in a static buffer and inserted as one batch per template, either when a create
 * for another template arrives or when commit is called.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.impl.AttributeBean;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.model.unit.AttributeModel;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.util.ExecutePrior;

import java.util.ArrayList;
import java.util.List;

public class AttributeModelUpgradeHandler implements ModelUnitUpgradeHandler {

  /**
   * Static, so the buffer is shared by every instance; it holds attributes of one template at a
   * time.
   */
  private static List<Attribute> creates = new ArrayList<Attribute>();

  private TempletFacade getTempletFacade() {
    return CoreDBFactory.getInstance().getTempletFacade();
  }

  @ExecutePrior(9)
  public void create(ModelUnit modelUnit) {
    AttributeBean attribute = extractAttributeBean(modelUnit);
    // Rejected before buffering, so a batch never contains an attribute without a data type.
    if (attribute.getDataTypeId() == null) {
      throw new EnvironmentException(String.format("%s的数据类型不支持", attribute));
    }

    // A create for a different template first flushes the current batch; A1 and A2 of T1 followed
    // by B1 of T2 inserts A1 and A2 for T1, then buffers B1.
    if (creates.isEmpty() == false && creates.get(0).getTempletId().equals(attribute.getTempletId()) == false) {
      commit();
    }

    creates.add(attribute);
  }

  public void update(ModelUnit modelUnit) {
    AttributeBean attribute = extractAttributeBean(modelUnit);

    getTempletFacade().updateAttribute(attribute);
  }

  public void delete(ModelUnit modelUnit) {
    AttributeBean attribute = extractAttributeBean(modelUnit);
    // Built-in attributes are silently kept.
    if (attribute.isBuiltin()) {
      return;
    }

    getTempletFacade().deleteAttributeById(attribute.getId());
  }

  private AttributeBean extractAttributeBean(ModelUnit modelUnit) {
    AttributeModel attributeModel = (AttributeModel) modelUnit;
    return (AttributeBean) attributeModel.getCoredbObject();
  }

  @Override
  public void commit() {
    // The batch is inserted under the template id of its first element, which the buffering rule
    // makes the id of every element.
    if (creates.isEmpty() == false) {
      try {
        getTempletFacade().insertAttribute(creates.get(0).getTempletId(), creates);
      } finally {
        creates.clear();
      }
    }
  }

}
