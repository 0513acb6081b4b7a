/*
 * Exercises ProcCIRelateDao with one fixed relation record, id "testId01". Each method inserts it,
 * works on it and deletes it again, so reruns start from the same state. The DAO comes from
 * DaoTestLoader in the constructor and is shared by all methods.
 */
package com.callaria.coredb.dao.test;

import com.callaria.coredb.dao.ProcCIRelateDao;
import com.callaria.coredb.entity.ProcCIRelate;

import junit.framework.TestCase;

public class ProcCIRelateDaoTest extends TestCase {

	private ProcCIRelateDao procCiRelateDao;
	
	public ProcCIRelateDaoTest(){
		procCiRelateDao = DaoTestLoader.getProcCIRelateDao();
	}
	
	public void insertRelateTest(){
		ProcCIRelate relate = new ProcCIRelate();
		relate.setId("testId01");
		relate.setProcObjId("f154c9f6-bcf0-4e41-82ec-91d99d0c71a2");
		relate.setResId("f3a4d649-64aa-41c7-b7e9-20d1c037d38c");
		procCiRelateDao.insertRelate(relate);
		procCiRelateDao.deleteRelate(relate);
	}
	
	public void deleteRelateTest(){
		// There is no separate body: insertRelateTest already inserts and then deletes, so calling
		// it covers the delete path too.
		insertRelateTest();
	}
	
	public void updateRelateTest(){
		ProcCIRelate relate = new ProcCIRelate();
		relate.setId("testId01");
		relate.setProcObjId("f154c9f6-bcf0-4e41-82ec-91d99d0c71a2");
		relate.setResId("f3a4d649-64aa-41c7-b7e9-20d1c037d38c");
		procCiRelateDao.insertRelate(relate);
		// Only procObjId changes before the update. The id stays "testId01", so the update and the
		// following delete are given the same id that was inserted.
		relate.setProcObjId("80d8e7a8-17c0-450b-8e65-6a85d07a6e91");
		procCiRelateDao.updateRelate(relate);
		procCiRelateDao.deleteRelate(relate);
	}
	
	public void queryRelateTest(){
		ProcCIRelate relate = new ProcCIRelate();
		relate.setId("testId01");
		relate.setProcObjId("f154c9f6-bcf0-4e41-82ec-91d99d0c71a2");
		relate.setResId("f3a4d649-64aa-41c7-b7e9-20d1c037d38c");
		procCiRelateDao.insertRelate(relate);
		procCiRelateDao.queryRelate(relate);
		procCiRelateDao.deleteRelate(relate);
	}
}
