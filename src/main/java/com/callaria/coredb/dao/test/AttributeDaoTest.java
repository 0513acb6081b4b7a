/*
 * Drives the attribute DAO against a live test context: each method builds an attribute bound to
 * the "Router" templet, runs one DAO operation and mostly deletes what it inserted. Both fields
 * are resolved from the shared test context when the test object is built, so construction fails
 * if that context cannot start.
 */
package com.callaria.coredb.dao.test;

import com.callaria.coredb.dao.AttributeDao;
import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.ReferenceConf;
import com.callaria.coredb.entity.impl.AttributeBean;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.test.TestContext;

import java.util.List;

import junit.framework.TestCase;

public class AttributeDaoTest extends TestCase {
  private AttributeDao attributeDao = DaoTestLoader.getAttributeDao();

  private TempletFacade templetFacade = TestContext.getInstance().getTempletFacade();

  public void insertAttributeTest() {
    Attribute attribute = getAttributeBean();
    // Clearing the id leaves its assignment to the insert; the delete then reads the id back from
    // the same object.
    attribute.setId(null);
    attributeDao.insertAttribute(attribute);
    attributeDao.deleteAttribute(attribute.getId());
  }

  public void selectAttributeTest() {
    Attribute attribute = new AttributeBean();
    attribute.setTemplet(templetFacade.loadTempletByCode("Router"));
    attribute.setId("testId");
    // The first lookup matches on the fixed id, the second on code alone after the id is cleared;
    // neither result is checked.
    List attrList = attributeDao.selectAttribute(attribute);
    attribute.setId(null);
    attribute.setCode("testNewAttribute");
    attrList = attributeDao.selectAttribute(attribute);
  }

  public void updateAttributeTest() {
    Attribute attribute = getAttributeBean();
    // The fixture's fixed id "testId" is kept here, so the update and delete both target that row.
    attributeDao.insertAttribute(attribute);
    attribute.setCode("attributeNewCode");
    attributeDao.updateAttribute(attribute);
    attributeDao.deleteAttribute(attribute.getId());
  }

  public void deleteAttributeTest() {
    // Deletes by the fixture id without inserting first, so it also runs when no such row exists.
    attributeDao.deleteAttribute("testId");
  }

  public void selectAttributeByRefConfTest() {
    ReferenceConf refConf = new ReferenceConf();
    refConf.setReferTypeId("4bc99603-0716-4125-87cc-098b37605888");
    refConf.setTargetTypeId("fb98d4ad-dc83-4e6c-b2b3-203a343f2df0");
    // The two type ids are fixed values expected to exist in the test database.
    attributeDao.selectAttributeByRefConf(refConf);
  }

  /**
   * Shared fixture with fixed id "testId", code "testNewAttribute" and the "text" data type;
   * callers needing a generated id clear it themselves.
   */
  private Attribute getAttributeBean() {
    Attribute attribute = new AttributeBean();
    attribute.setTemplet(templetFacade.loadTempletByCode("Router"));
    attribute.setId("testId");
    attribute.setCode("testNewAttribute");
    attribute.setName("测试属性");
    attribute.setDataType(DataTypeMgr.getInstance().getDataType("text"));
    attribute.setDescr("这是一个测试属性");
    attribute.setBuiltin(false);
    return attribute;
  }

}
