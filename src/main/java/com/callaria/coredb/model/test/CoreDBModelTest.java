/*
 * JUnit tests that take the model logic bean from the shared test context. One test wipes the
 * stored model and another upgrades it from a model XML file. A private helper pretty-prints a
 * dom4j document to a fixed file path.
 */
package com.callaria.coredb.model.test;

import com.callaria.coredb.model.logic.ModelLogic;
import com.callaria.coredb.test.TestContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class CoreDBModelTest extends ModelUnitTest {
  public void testClear() {
    // The cast requires the bean registered as modelLogic to implement ModelLogic, or it throws
    // ClassCastException.
    ModelLogic logic = (ModelLogic) TestContext.getInstance().getContext().getBean("modelLogic");
    logic.cleanModel();
  }

  public void testImport() {
    ModelLogic logic = (ModelLogic) TestContext.getInstance().getContext().getBean("modelLogic");
    logic.upgrade(new File("cmdbModels/cmdb_V2.0.0.xml"));
  }

  private void writeToFile(Document doc) throws IOException {
    FileOutputStream fw = new FileOutputStream("test/cmdb_V7.1.2.xml");
    // Pretty-print layout with an explicit UTF-8 encoding, so the XML declaration matches the
    // bytes written.
    OutputFormat format = OutputFormat.createPrettyPrint();
    format.setEncoding("UTF-8");
    XMLWriter xmlWriter = new XMLWriter(fw, format);
    xmlWriter.write(doc);
    xmlWriter.flush();
  }
}
