/*
 * Exercises the image data type registered as "image" with fixed attachment, attribute and
 * instance ids and a parameter map built from one stored attribute. suite() lists five method
 * names. delDataValueByInst is not among them and does not start with "test", so it runs only if
 * it is called directly. Results are never checked.
 */
package com.callaria.coredb.datatype.test;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.datatype.impl.ImageDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.logic.InstanceFacade;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.test.TestContext;

import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.commons.beanutils.BeanUtils;

public class ImageDataTypeTest extends TestCase {
	TempletFacade templetFacade = TestContext.getInstance().getTempletFacade();
	InstanceFacade instanceFacade = TestContext.getInstance().getInstanceFacade();
	ImageDataType idt = (ImageDataType)DataTypeMgr.getInstance().getDataType("image");
	/**
	 * Must follow templetFacade and idt, which getParams uses while the instance is constructed.
	 */
	private Map param = getParams();

	public static Test suite() {
		TestSuite suite = new TestSuite();
		String[] names = {"parseHtmlStrTest", "parseTargetValueTest", "getDbDataTypeTest",
				"saveDataValueTest", "delDataValueByAttrIdTest"};
		for (int i = 0; i < names.length; i++) {
			ImageDataTypeTest t = new ImageDataTypeTest();
			t.setName(names[i]);
			suite.addTest(t);
		}
		return suite;
	}

	public void parseHtmlStrTest() {
		// Render type 3, with an attachment id as the value.
		int renderType = 3;
		String value = "2cbdd9be-fb77-4c92-b20f-dc4d3f387611"; //附件ID
		 idt.parseHtmlStr(renderType, param,value);
	}

	public void parseTargetValueTest() {
		String value  = "2cbdd9be-fb77-4c92-b20f-dc4d3f387611"; //附件ID
		idt.parseTargetValue(param, value);
	}

	public void getDbDataTypeTest() {
		String dbType = "oracle"; 
		idt.getDbDataType(param, dbType);
	}

	public void saveDataValueTest(){
		String attrId = "";
		Instance instance = instanceFacade.loadRealInstance("a31bc7e1-ae4f-48e9-a5bc-e7103da72407");
		Attribute attr = (Attribute)instance.getTemplet().getAttribute("headPic");
		// The empty id is replaced by the id of the instance's "headPic" attribute.
		attrId = attr.getId();
		idt.saveDataValue(attrId, param, instance, "2cbdd9be-fb77-4c92-b20f-dc4d3f387611");
	}
	
	/**
	 * 通过属性ID删除数据测试
	 */
	public void delDataValueByAttrIdTest(){
		// Deletes using the same attribute id that getParams loads.
		String attrId = "27621e67-7b01-4bdc-af7e-f30248f21cac";
		idt.delDataValueByAttrId(attrId);
	}
	
	/**
	 * 通过实例删除对象数据
	 */
	public void delDataValueByInst(){
		Instance instance = instanceFacade.loadInstanceByIdentifier("a31bc7e1-ae4f-48e9-a5bc-e7103da72407");
		idt.delDataValueByInst(instance);
	}
	
	private Map getParams(){
		// Adds command, the attribute and its bean properties under "attr" to the attribute's own
		// params; if describing fails, "attr" is absent.
		Attribute attr = templetFacade.loadAttribute("27621e67-7b01-4bdc-af7e-f30248f21cac");
		Map param = idt.asParamMap(attr.getParams());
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
