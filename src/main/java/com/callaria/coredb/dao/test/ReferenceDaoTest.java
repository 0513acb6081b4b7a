/*
 * Exercises ReferenceDao for instance references and reference types. The reference methods build
 * one ReferenceDataValueImpl with fixed source, target, type and id values, then insert it, read
 * it back and delete it. referenceTypeTest follows the same pattern for a ReferType. Only
 * testReference and testRealReference carry the "test" prefix that JUnit 3's default reflective
 * suite collects.
 */
package com.callaria.coredb.dao.test;

import com.callaria.coredb.dao.ReferenceDao;
import com.callaria.coredb.entity.ImpactType;
import com.callaria.coredb.entity.ReferType;
import com.callaria.coredb.entity.ReferenceDataValue;
import com.callaria.coredb.entity.impl.ReferenceDataValueImpl;

import junit.framework.TestCase;

public class ReferenceDaoTest extends TestCase {

	private ReferenceDao referenceDao;

	public ReferenceDaoTest() {
		referenceDao = DaoTestLoader.getReferenceDao();
	}

	public void testReference() {
		ReferenceDataValue ref = new ReferenceDataValueImpl();
		ref.setSourceId("0d8b6e74-4244-4b7d-a888-bf4a3e145723");
		ref.setTargetId("682cf91a-5a71-4e3d-b1de-803a819fe67b");
		ref.setId("testRefId");
		ref.setTypeId("4bc99603-0716-4125-87cc-098b37605888");
		referenceDao.insertReference(ref);
		referenceDao.selectReference(ref);
		referenceDao.deleteReference(ref);
	}

	public void testRealReference() {
		ReferenceDataValue ref = new ReferenceDataValueImpl();
		ref.setSourceId("0d8b6e74-4244-4b7d-a888-bf4a3e145723");
		ref.setTargetId("682cf91a-5a71-4e3d-b1de-803a819fe67b");
		ref.setId("testRefId");
		ref.setTypeId("4bc99603-0716-4125-87cc-098b37605888");
		// The reference goes in through insertReference, but cleanup goes through
		// deleteRealReference, and the read in between uses the R2N real-reference query.
		referenceDao.insertReference(ref);
		referenceDao.selectRealReferenceOfR2N(ref);
		referenceDao.deleteRealReference(ref);
	}

	public void referenceTypeTest() {
		ReferType referType = new ReferType();
		referType.setBuiltin(false);
		referType.setDescr("引用类型描述");
		referType.setId("testId");
		referType.setImpactType(ImpactType.无影响);
		referType.setImpactTypeName("包含关系影响");
		referType.setMultiValue(true);
		referType.setName("包含");
		referType.setReverseName("包含于");
		referenceDao.insertReferenceType(referType);
		referenceDao.selectReferenceType(referType);
		// Name and reverse name change after the select but are never written back; the delete
		// that follows uses only the id.
		referType.setName("占用");
		referType.setReverseName("被占用");
		referenceDao.deleteReferenceType(referType.getId());
	}

	public void selectBadReverseReferenceAfterTransferTest() {
		// This passes two ids straight to the query and writes nothing, so the result depends
		// entirely on data already stored.
		referenceDao.selectBadReverseReferenceAfterTransfer(
				"682cf91a-5a71-4e3d-b1de-803a819fe67b",
				"c7d97f99-0466-4eb1-9649-e3168e28b8e0");
	}

}
