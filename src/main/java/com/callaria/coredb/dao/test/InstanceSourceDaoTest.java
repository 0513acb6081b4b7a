/*
 * Exercises InstanceSourceDao against stored data. Most methods build one InstanceSource, insert
 * it, call the operation under test, then delete the same object, so the rows end as they began.
 * The DAO is fetched from DaoTestLoader once per test instance in the constructor, and every
 * method shares it. Results are discarded, so a method fails only if a DAO call throws.
 */
package com.callaria.coredb.dao.test;

import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.coredb.dao.InstanceSourceDao;

import junit.framework.TestCase;

public class InstanceSourceDaoTest extends TestCase {

	private InstanceSourceDao instanceSourceDao;

	public InstanceSourceDaoTest() {
		instanceSourceDao = DaoTestLoader.getInstanceSourceDao();
	}

	/**
	 * This method only reads: it inserts and deletes nothing, so what it sees depends on what is
	 * already stored for this instance id.
	 */
	public void hasObjSourceTest() {
		InstanceSource instSource = new InstanceSource();
		instSource.setInstanceId("7c84b244-bee2-47fc-b5a1-b9c91aee14b1");
		instanceSourceDao.selectObjectSource(instSource);
	}

	public void insertObjectSourceTest() {
		InstanceSource instSource = new InstanceSource();
		instSource.setInstanceId("srcInstanceId");
		instSource.setSrcId("testSrcId01");
		instSource.setSrcSys("radar");
		// Delete gets the very object that was inserted, so it carries the same instance id,
		// source id and source system. Without this call the row would be left behind for later
		// runs.
		instanceSourceDao.insertObjectSource(instSource);
		instanceSourceDao.deleteObjectSource(instSource);
	}

	public void deleteObjectSourceTest() {
		InstanceSource instSource = new InstanceSource();
		instSource.setInstanceId("srcInstanceId");
		instSource.setSrcId("testSrcId01");
		instSource.setSrcSys("radar");
		instanceSourceDao.insertObjectSource(instSource);
		instanceSourceDao.deleteObjectSource(instSource);
	}

	public void selectObjectSource() {
		InstanceSource instSource = new InstanceSource();
		instSource.setInstanceId("srcInstanceId");
		instSource.setSrcId("testSrcId01");
		instSource.setSrcSys("radar");
		instanceSourceDao.insertObjectSource(instSource);
		instanceSourceDao.selectObjectSource(instSource);
		instanceSourceDao.deleteObjectSource(instSource);
	}

	public void countObjectSource() {
		InstanceSource instSource = new InstanceSource();
		instSource.setInstanceId("srcInstanceId");
		instSource.setSrcId("testSrcId01");
		instSource.setSrcSys("radar");
		instanceSourceDao.insertObjectSource(instSource);
		instanceSourceDao.selectObjectSource(instSource);
		instanceSourceDao.deleteObjectSource(instSource);
	}

	public void updateTime() {
		InstanceSource instSource = new InstanceSource();
		instSource.setInstanceId("srcInstanceId");
		instSource.setSrcId("testSrcId01");
		instSource.setSrcSys("radar");
		instanceSourceDao.insertObjectSource(instSource);
		// The update sits between insert and delete, so it works on a row this method created
		// itself and removes afterwards.
		instanceSourceDao.updateTime(instSource);
		instanceSourceDao.deleteObjectSource(instSource);
	}
}
