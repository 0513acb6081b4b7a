/*
 * Runs two read-only TempletReferenceRelationDao queries. suite() selects them explicitly because
 * neither method name starts with "test". named() builds a fresh instance per method and sets its
 * name, and that name is the method JUnit 3 runs for that test.
 */
package com.callaria.coredb.dao.test;

import com.callaria.coredb.dao.TempletReferenceRelationDao;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TempletReferenceRelationDaoTest extends TestCase {

	private TempletReferenceRelationDao templetReferenceDao;

	public TempletReferenceRelationDaoTest() {
		templetReferenceDao = DaoTestLoader.getTempletReferemceRelationDao();
	}

	public static Test suite() {
		TestSuite suite = new TestSuite();
		suite.addTest(named("getTemplateRelationsTest"));
		suite.addTest(named("getAssociatedInstanceTest"));
		return suite;
	}

	private static TestCase named(String name) {
		TempletReferenceRelationDaoTest test = new TempletReferenceRelationDaoTest();
		test.setName(name);
		return test;
	}

	public void getTemplateRelationsTest() {
		templetReferenceDao.getTemplateRelations();
	}

	public void getAssociatedInstanceTest() {
		// The full query is passed as a string. It selects objects of one class id whose ids
		// appear as targetId in res_reference rows for a given sourceId and attr_id.
		String value = "select * from res_object where class_id='81ff1f76-4586-480b-b287-ffc199c70492' and id in(select targetId from res_reference  refer where refer.sourceId='94f28a14-9934-410e-acf2-f7763d2a2bd2' and refer.attr_id='3c98abce-6a95-41d0-b868-5e4e21c5a61f')";
		templetReferenceDao.getAssociatedInstance(value);
	}

}
