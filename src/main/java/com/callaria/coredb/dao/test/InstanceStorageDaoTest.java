/*
 * Exercises InstanceStorageDao's schema operations on tables, columns and indexes, driven by
 * templet and attribute metadata loaded through TempletFacade. Most methods pair a change with its
 * inverse: drop then add, rename there and back, or create then drop an index. This leaves the
 * schema as it was found, and the order inside each pair matters because the second call restores
 * what the first removed. The constructor resolves both collaborators once, the DAO from
 * DaoTestLoader and the facade from TestContext.getInstance(). Nothing is checked, so a method
 * fails only if a call throws.
 */
package com.callaria.coredb.dao.test;

import com.callaria.coredb.dao.InstanceStorageDao;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.test.TestContext;

import junit.framework.TestCase;

public class InstanceStorageDaoTest extends TestCase {

	private InstanceStorageDao instanceStorageDao;
	private TempletFacade templetFacade;

	public InstanceStorageDaoTest() {
		instanceStorageDao = DaoTestLoader.getInstanceStorageDao();
		templetFacade = TestContext.getInstance().getTempletFacade();
	}

	public void createTableTest() {
		Templet t = templetFacade.loadTempletByCode("Router");
		instanceStorageDao.createTable(t);
	}

	/**
	 * The drop comes first, so this expects the Router table to exist beforehand. The create
	 * afterwards puts it back for the methods that use it later.
	 */
	public void dropTableTest() {
		Templet t = templetFacade.loadTempletByCode("Router");
		instanceStorageDao.dropTable(t);
		instanceStorageDao.createTable(t);
	}

	public void addColumnTest() {
		Attribute attr = templetFacade
				.loadAttribute("bd41cd6a-aef1-4ef6-a2c5-fa8f00f4cabb");
		// Dropping before adding means the column must already exist, and the method ends with it
		// present again. In the reverse order the add would run while the column is still there.
		instanceStorageDao.dropColumn(attr);
		instanceStorageDao.addColumn(attr);
	}

	public void modifyColumnTest() {
		Attribute attr = templetFacade
				.loadAttribute("bd41cd6a-aef1-4ef6-a2c5-fa8f00f4cabb");
		String oldCode = attr.getCode();
		attr.setCode("newCode");
		// attr is changed in place: the first call runs with code "newCode" and the second with
		// the saved original. The pair therefore ends with the attribute's original code applied
		// again.
		instanceStorageDao.modifyColumn(attr);
		attr.setCode(oldCode);
		instanceStorageDao.modifyColumn(attr);
	}

	public void dropColumnTest() {
		Attribute attr = templetFacade
				.loadAttribute("bd41cd6a-aef1-4ef6-a2c5-fa8f00f4cabb");
		instanceStorageDao.dropColumn(attr);
		instanceStorageDao.addColumn(attr);
	}

	public void checkColumnExistTest() {
		instanceStorageDao.checkColumnExist("res_inst_router", "configInfo");
	}

	public void createIndexTest() {
		instanceStorageDao.createIndex("testIndexOfRouter", "res_inst_router",
				"configInfo");
		instanceStorageDao.dropIndex("testIndexOfRouter");
	}

	public void dropIndexTest() {
		instanceStorageDao.createIndex("testIndexOfRouter", "res_inst_router",
				"configInfo");
		instanceStorageDao.dropIndex("testIndexOfRouter");
	}

	public void checkTableExistTest() {
		instanceStorageDao.checkTableExist("res_real_router");
	}

	public void createRealTableTest() {
		Templet templet = templetFacade.loadTempletByCode("Router");
		instanceStorageDao.createRealTable(templet);
	}

	public void createResTableTest() {
		Templet templet = templetFacade.loadTempletByCode("Router");
		instanceStorageDao.createRealTable(templet);
	}

	public void addResColumnTest() {
		Attribute attr = templetFacade
				.loadAttribute("bd41cd6a-aef1-4ef6-a2c5-fa8f00f4cabb");
		instanceStorageDao.dropColumn(attr);
		// After the drop, both the res and the real column variants are added back;
		// addRealColumnTest does the same two adds in the opposite order.
		instanceStorageDao.addResColumn(attr);
		instanceStorageDao.addRealColumn(attr);
	}

	public void addRealColumnTest() {
		Attribute attr = templetFacade
				.loadAttribute("bd41cd6a-aef1-4ef6-a2c5-fa8f00f4cabb");
		instanceStorageDao.dropColumn(attr);
		instanceStorageDao.addRealColumn(attr);
		instanceStorageDao.addResColumn(attr);
	}

	public void renameTableTest() {
		String oldTableName = "res_inst_router";
		String newTableName = "res_inst_router_new";
		instanceStorageDao.renameTable(oldTableName, newTableName);
		// The arguments are swapped, which undoes the first rename and restores the original table
		// name.
		instanceStorageDao.renameTable(newTableName, oldTableName);
	}

	public void renameColumnTest() {
		String oldColumnName = "configInfo";
		String newColumnName = "configInformation";
		instanceStorageDao.renameColumn("res_inst_router", oldColumnName,
				newColumnName);
		instanceStorageDao.renameColumn("res_inst_router", newColumnName,
				oldColumnName);
	}
}
