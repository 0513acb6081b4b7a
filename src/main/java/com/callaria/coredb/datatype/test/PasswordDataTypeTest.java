/*
 * Calls the password data type's display parsing and saving with a fixed plain value and a
 * parameter map built from the attribute loaded as "addressListItem_password"; results are not
 * checked.
 */
package com.callaria.coredb.datatype.test;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.datatype.impl.PasswordDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.test.TestContext;

import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.beanutils.BeanUtils;

public class PasswordDataTypeTest extends TestCase {
	private TempletFacade templetFacade = TestContext.getInstance().getTempletFacade();
	PasswordDataType passwordDataType = (PasswordDataType)DataTypeMgr.getInstance().getDataType("password");
	/**
	 * Initialized after passwordDataType and templetFacade, because getParams needs both during
	 * construction.
	 */
	private Map param = getParams();
	
	public void parseDisplayValueTest() {
		 passwordDataType.parseDisplayValue(param, "password123");
	}
	
	public void saveDataValueTest() {
		 // Saves with a literal attribute id and a null instance, so the call runs without any
		 // instance.
		 passwordDataType.saveDataValue("属性Id", param, null, "password123");
	}
	
	private Map getParams(){
		Attribute attr = templetFacade.loadAttribute("addressListItem_password");
		Map param = passwordDataType.asParamMap(attr.getParams());
		param.put("command","update");
		param.put("attribute", attr);
		try {
			param.put("attr", BeanUtils.describe(attr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return param;
		
	}
	
}
