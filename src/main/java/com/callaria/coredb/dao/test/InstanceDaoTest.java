/*
 * Drives the instance DAO against the shared test context using one "Router" instance built by
 * getInstance, pairing each insert of an instance, record or real instance with the matching
 * delete. Attribute values are bound to attribute definitions loaded by fixed ids, so the test
 * database must hold those definitions. loadInstanceByIdTest times repeated loads of one fixed id
 * and prints the throughput, and main only brings up the test context after a short pause.
 */
package com.callaria.coredb.dao.test;

import com.callaria.cmdb.api.data.InstanceChangeStatus;
import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.dao.InstanceDao;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.test.TestContext;

import junit.framework.TestCase;

public class InstanceDaoTest extends TestCase {
  private InstanceDao instanceDao = DaoTestLoader.getInstanceDao();

  public void insertInstanceTest() {
    Instance inst = getInstance();
    instanceDao.insertInstance(inst);
    // Insert and delete share the fixture id "testId", so the row is removed again.
    instanceDao.deleteInstance(inst);
  }

  public void insertRecordTest() {
    Instance inst = getInstance();
    instanceDao.insertRecord(inst);
    instanceDao.deleteRecord(inst);
  }

  public void updateInstanceTest() {
    Instance inst = getInstance();
    instanceDao.insertInstance(inst);
    // Updates using the templet's full attribute list, so every attribute is passed along.
    instanceDao.updateInstance(inst, inst.getTemplet().getAttributes());
    instanceDao.deleteInstance(inst);
  }

  public void updateInstanceRealStatusTest() {
    Instance inst = getInstance();
    instanceDao.insertInstance(inst);
    // Status code comes from the MODIFY constant of InstanceChangeStatus.
    instanceDao.updateInstanceRealStatus(inst.getId(), InstanceChangeStatus.MODIFY.getCode());
    instanceDao.deleteInstance(inst);
  }

  public void updateRecordTest() {
    Instance inst = getInstance();
    instanceDao.insertRecord(inst);
    // Replaces the "code" value before updateRecord, so the update has a changed value to write.
    inst.setAttributeValue("code", new AttributeValue(TestContext.getInstance().getTempletFacade().loadAttribute("ae952b43-40ff-4e23-a3eb-2ef4975cc6d7"), "新的设备编号"));
    instanceDao.updateRecord(inst, inst.getTemplet().getAttributes());
    instanceDao.deleteRecord(inst);
  }

  public void updateIdentifierTest() {
    Instance inst = getInstance();
    instanceDao.insertInstance(inst);
    inst.setIdentifier("newIdentifier");
    instanceDao.updateIdentifier(inst);
    instanceDao.deleteInstance(inst);
  }

  public void selectInstanceTest() {
    Instance inst = getInstance();
    instanceDao.insertInstance(inst);
    // Inserts both an instance and a record with the same id before the paged select, then deletes
    // both.
    instanceDao.insertRecord(inst);
    instanceDao.selectInstance(inst, new PageInfoWrapper(), false);
    instanceDao.deleteInstance(inst);
    instanceDao.deleteRecord(inst);
  }

  public void deleteInstanceTest() {
    Instance inst = getInstance();
    instanceDao.insertInstance(inst);
    instanceDao.deleteInstance(inst);
  }

  public void deleteRecordTest() {
    Instance inst = getInstance();
    instanceDao.insertRecord(inst);
    instanceDao.deleteRecord(inst);
  }

  public void getInstanceTest() {
    Instance inst = getInstance();
    instanceDao.insertInstance(inst);
    instanceDao.getInstance(inst);
    instanceDao.deleteInstance(inst);
  }

  public void loadAutoGenIdentifierInstsTest() {
    instanceDao.loadAutoGenIdentifierInsts(TestContext.getInstance().getTempletFacade().loadTempletByCode("Router"), new PageInfoWrapper());
  }

  public void loadRealInstanceByIdentifierTest() {
    Instance inst = getInstance();
    inst.setIdentifier("testIdentifier");
    // Real instances have their own insert, lookup and delete calls, paired by the identifier
    // "testIdentifier".
    instanceDao.insertRealInstance(inst);
    instanceDao.loadRealInstanceByIdentifier("testIdentifier");
    instanceDao.deleteRealInstance(inst);
  }

  public void selectAffectedCiIdByImpactTypeTest() {

  }

  public void selectRelationalCiIdentifiersOfnewTest() {

  }

  public void loadAutoGenDisplayNameInstsTest() {
    instanceDao.loadAutoGenDisplayNameInsts(TestContext.getInstance().getTempletFacade().loadTempletByCode("Router"), new PageInfoWrapper(), true);
  }

  /**
   * Fixture: fixed id "testId", sequence 800, status "insert", change person "admin", and five
   * attribute values bound to definitions loaded by id.
   */
  private Instance getInstance() {
    Instance instance = new InstanceBean();
    TempletFacade templetFacade = TestContext.getInstance().getTempletFacade();
    instance.setId("testId");
    instance.setTemplet(templetFacade.loadTempletByCode("Router"));
    instance.setSequence(800);
    instance.setResourceChangePersonId("admin");
    instance.setStatus("insert");
    instance.setAttributeValue("configInfo", new AttributeValue(templetFacade.loadAttribute("bd41cd6a-aef1-4ef6-a2c5-fa8f00f4cabb"), "路由器配置信息"));
    // The port list is stored as one string of two ids joined by a comma.
    instance.setAttributeValue("portList", new AttributeValue(templetFacade.loadAttribute("2dad0d35-35e9-43d6-8449-b4dcd773a1bf"), "d3a1408c-f04e-4dc6-802b-804a0a5df17b,6c9249d7-5cba-4ae0-863b-e66edb7a55d4"));
    instance.setAttributeValue("IPAddr", new AttributeValue(templetFacade.loadAttribute("12ba5125-bcd7-4a89-9e07-b35616ddc01f"), "203.0.113.2"));
    instance.setAttributeValue("name", new AttributeValue(templetFacade.loadAttribute("e2ab46ad-e028-44ce-8b94-71cf4f734211"), "设备名称"));
    instance.setAttributeValue("code", new AttributeValue(templetFacade.loadAttribute("ae952b43-40ff-4e23-a3eb-2ef4975cc6d7"), "设备编号"));
    return instance;
  }
  public void loadInstanceByIdTest() {
	  System.out.println("begain...");
	  DaoTestLoader.getTempletDao();
	  long t1=System.currentTimeMillis();
	  int count =300;
	  // 300 loads of one fixed id, timed with wall-clock milliseconds.
	  for(int i=0;i<count;i++){
		  instanceDao.loadInstanceById("e0694fba-7de8-49d4-b4eb-15a58fcf3a00");
	  }
	  long t2=System.currentTimeMillis();
	  long t3=(t2-t1);
	  // Example: 300 loads in 1500 ms prints 300*1000/1500 = 200 per second and 1500/300 = 5 ms
	  // each; long division truncates, and a t3 of 0 throws ArithmeticException.
	  System.out.println(count*1000/t3+"个/秒  "+t3/count +"ms/个...1real");
  }
  public static void main(String[] args){
	  try {
		// An interrupt during the 2-second pause only prints its stack trace, and the context is
		// still created.
		Thread.sleep(2000);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	  TestContext.getInstance();
  }
}
