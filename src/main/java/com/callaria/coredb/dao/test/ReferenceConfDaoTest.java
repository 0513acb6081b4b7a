/*
 * Round-trips one reference configuration through ReferenceConfDao: it loads an existing row,
 * deletes it by attribute id, then inserts the loaded object back.
 */
package com.callaria.coredb.dao.test;

import com.callaria.coredb.dao.ReferenceConfDao;
import com.callaria.coredb.entity.ReferenceConf;

import junit.framework.TestCase;

public class ReferenceConfDaoTest extends TestCase {

	private ReferenceConfDao referenceConfDao;

	public ReferenceConfDaoTest() {
		referenceConfDao = DaoTestLoader.getReferenceConfDao();
	}

	public void insertReferenceConfTest() {
		ReferenceConf refConf = new ReferenceConf();
		refConf.setAttrId("8c79618b-0e2d-4892-a5f7-6b2f5bf3d1ed");
		refConf.setTargetTypeId("fb98d4ad-dc83-4e6c-b2b3-203a343f2df0");
		// get(0) needs the lookup to return at least one row for this attribute and target type.
		// An empty result throws here, before anything is deleted.
		refConf = (ReferenceConf) referenceConfDao.selectReferenceConf(refConf).get(0);
		referenceConfDao.deleteReferenceConf(refConf.getAttrId());
		referenceConfDao.insertReferenceConf(refConf);
	}
}
