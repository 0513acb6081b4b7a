/*
 * Tests that run model upgrade, clean-then-upgrade, version update and model cleaning through the
 * model logic from the core factory singleton. Where an upgrade info object is returned, it is
 * printed. Both upgrade tests read the same fixed model XML file from disk.
 */
package com.callaria.coredb.model.test;

import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.model.entity.ModelVersion;
import com.callaria.coredb.model.upgrade.ModelUpgradeInfo;

import java.io.File;

public class ModelUpgradeServiceTest extends ModelUnitTest{

	
	public void testUpgrade(){
		File file = new File("d:/cmdb_V7.1.4.xml");
		ModelUpgradeInfo info = CoreDBFactory.getInstance().getModelLogic().upgrade(file);
		System.out.println(info.toString());
	}
	
	public void testCleanAndUpgrade(){
		File file = new File("d:/cmdb_V7.1.4.xml");
		 CoreDBFactory.getInstance().getModelLogic().clearmoduleAndUpgrade(file);	
	}
	
	public void testUpDateModelVersion()
	{
		ModelVersion modelVersion = new ModelVersion();
		// Only the version number is set; every other field of the new ModelVersion keeps its
		// default.
		modelVersion.setVersionNum("V7.1.1");
		CoreDBFactory.getInstance().getModelLogic().updateModelVersion(modelVersion);	
	}
	
	public void testCleanCoreDBModel(){
		ModelUpgradeInfo info = CoreDBFactory.getInstance().getModelLogic().cleanModel();
		System.out.println(info.toString());	
	}

	

}
