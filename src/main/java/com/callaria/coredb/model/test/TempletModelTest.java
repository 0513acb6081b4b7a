/*
 * Round-trips a template model. A template is loaded by a fixed id through the test context's
 * model client and wrapped in a TempletModel. It is serialized into a Templet element, and a fresh
 * TempletModel is rebuilt from that element, with its child count printed.
 */
package com.callaria.coredb.model.test;

import com.callaria.cmdb.api.model.Template;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.TempletModel;
import com.callaria.coredb.test.TestContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TempletModelTest extends ModelUnitTest {
  private TempletModel makeTempletFromDB() {
    Template root = TestContext.getInstance().getCMDBModelClient().getTemplateById("c4e2c7cf-1038-48fa-afee-8fe16c67779b");
    TempletModel templetModel = new TempletModel(root);
    return templetModel;
  }

  public void testFromXml() {
    ModelUnit templetModel = new TempletModel();
    // Calling testToXml as a helper means this test also depends on the model client reaching the
    // stored template.
    templetModel.fromXml(testToXml());
    System.out.println(((Templet) (((TempletModel) templetModel).getCoredbObject())).getChildren().size());
  }

  public Element testToXml() {
    Element ele = DocumentHelper.createElement("Templet");
    makeTempletFromDB().toXml(ele);
    return ele;
  }
}
