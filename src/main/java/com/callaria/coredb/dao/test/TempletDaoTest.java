/*
 * Exercises TempletDao reads, updates and the sequence generator using fixed templet ids. suite()
 * lists the methods to run by name, because none of them begins with "test", which JUnit 3's
 * reflective discovery needs. Each listed name gets its own TempletDaoTest instance, so the
 * constructor fetches a DAO for each test.
 */
package com.callaria.coredb.dao.test;

import com.callaria.coredb.dao.TempletDao;
import com.callaria.coredb.entity.Templet;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TempletDaoTest extends TestCase {
	private TempletDao templetDao;

	public TempletDaoTest() {
		templetDao = DaoTestLoader.getTempletDao();
	}

	public static Test suite() {
		String[] names = { "templetTest", "selectChildTempletsTest",
				"selectAllSubTempletsTest", "getNextSeqValTest",
				"getRootTempletsTest" };
		TestSuite suite = new TestSuite(TempletDaoTest.class.getName());
		for (String name : names) {
			TempletDaoTest test = new TempletDaoTest();
			test.setName(name);
			suite.addTest(test);
		}
		return suite;
	}

	public void templetTest() {
		Templet templet = templetDao
				.loadTemplet("81ff1f76-4586-480b-b287-ffc199c70492");
		// The original code is saved first. The update writes "TestCode", the templet is deleted
		// by id, and then it is inserted again with oldCode, leaving the same id and code in
		// place.
		String oldCode = templet.getCode();
		templet.setCode("TestCode");
		templetDao.updateTemplet(templet);
		templetDao.deleteTemplet(templet.getId());
		templet.setCode(oldCode);
		templetDao.insertTemplet(templet);
	}

	public void selectChildTempletsTest() {
		Templet templet = templetDao
				.loadTemplet("c4e2c7cf-1038-48fa-afee-8fe16c67779b");
		templetDao.selectChildTemplets(templet.getPath());
	}

	public void selectAllSubTempletsTest() {
		Templet templet = templetDao
				.loadTemplet("c4e2c7cf-1038-48fa-afee-8fe16c67779b");
		templetDao.selectAllSubTemplets(templet.getPath());
	}

	public void getNextSeqValTest() {
		int a = 0;
		// Makes two calls in a row for the same templet id. Each result overwrites a, and only the
		// last is kept, in that local.
		for (int i = 0; i < 2; i++) {
			a = templetDao.getNextSeqVal("81ff1f76-4586-480b-b287-ffc199c70492");
		}
	}

	public void getRootTempletsTest() {
		templetDao.getRootTemplets();
	}

}
