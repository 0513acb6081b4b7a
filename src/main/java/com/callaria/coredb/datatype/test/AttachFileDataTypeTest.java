/*
 * Exercises the attachment data type against records in the test context. Each test calls one data
 * type method with fixed attachment, attribute and instance ids and a parameter map built from a
 * stored attribute. suite() turns each listed method name into its own test case, and every
 * instance builds that map when it is constructed. Results are not checked, so a test fails only
 * if a call throws.
 */
package com.callaria.coredb.datatype.test;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.datatype.impl.AttachFileDataType;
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

/**
 * 附件大数据类型测试
 * 
 */
public class AttachFileDataTypeTest extends TestCase {
	private TempletFacade templetFacade = TestContext.getInstance().getTempletFacade();
	private InstanceFacade instanceFacade = TestContext.getInstance().getInstanceFacade();
	/**
	 * Must stay below templetFacade, because getParams uses it while fields are being initialized;
	 * the attribute is therefore loaded once per test instance.
	 */
	private Map param = getParams();

	public static Test suite() {
		// JUnit 3 runs the named method for each instance; these method names don't begin with
		// "test", so reflection would not find them, and a method left out of this list is not
		// run.
		TestSuite suite = new TestSuite();
		String[] names = {"parseDisplayValueTest", "parseHtmlStrTest", "getDbDataTypeTest",
				"parseTargetValueTest", "delDataValueByAttrIdTest", "delDataValueByInstTest",
				"saveDataValueTest", "parseIdsTest", "getValueMapTest"};
		for (int i = 0; i < names.length; i++) {
			AttachFileDataTypeTest t = new AttachFileDataTypeTest();
			t.setName(names[i]);
			suite.addTest(t);
		}
		return suite;
	}
	
	/**
	 * 获取附件大数据类型
	 * @return
	 */
	private AttachFileDataType getAttachFileDataType() {
		// Looks the type up under "attachFile" on each call; the cast fails if that key maps to
		// another type.
		return (AttachFileDataType) DataTypeMgr.getInstance().getDataType("attachFile");
	}

	/**
	 * 解析显示值测试
	 */
	public void parseDisplayValueTest(){
		// These methods only call into the data type and assert nothing.
		String value = "2cbdd9be-fb77-4c92-b20f-dc4d3f387611"; //附件ID
		getAttachFileDataType().parseDisplayValue(param,value);
	}
	
	/**
	 * 解析HTML字符串测试
	 */
	public void parseHtmlStrTest(){
		int renderType = 3;
		String value = "2cbdd9be-fb77-4c92-b20f-dc4d3f387611"; //附件ID
		getAttachFileDataType().parseHtmlStr(renderType,param, value);
	}
	
	/**
	 * 获取关联数据库类型测试
	 */
	public void getDbDataTypeTest(){
		String dbType = "oracle"; 
		getAttachFileDataType().getDbDataType(param, dbType);
	}
	
	/**
	 * 解析目标值测试
	 */
	public void parseTargetValueTest(){
		String value  = "2cbdd9be-fb77-4c92-b20f-dc4d3f387611"; //附件ID
		getAttachFileDataType().parseTargetValue(param, value);
	}
	
	/**
	 * 通过属性ID删除数据测试
	 */
	public void delDataValueByAttrIdTest(){
		String attrId = "2dc34422-096e-432a-acdc-aa5abd28f29f";
		getAttachFileDataType().delDataValueByAttrId(attrId);
	}
	
	/**
	 * 通过实例删除对象数据测试
	 */
	public void delDataValueByInstTest(){
		Instance instance = instanceFacade.loadInstanceByIdentifier("a31bc7e1-ae4f-48e9-a5bc-e7103da72407");
		getAttachFileDataType().delDataValueByInst(instance);
	}
	
	/**
	 * 存储属性值测试
	 */
	public void saveDataValueTest(){
		String attrId = "";
		Instance instance = instanceFacade.loadRealInstance("a31bc7e1-ae4f-48e9-a5bc-e7103da72407");
		Attribute attr = (Attribute)instance.getTemplet().getAttribute("runningconfig");
		// The empty id is replaced by the id of the "runningconfig" attribute from the loaded
		// instance's templet.
		attrId = attr.getId();
		getAttachFileDataType().saveDataValue(attrId, param, instance, "2cbdd9be-fb77-4c92-b20f-dc4d3f387611");
	}
	
	/**
	 * 解析根据ID解析大对象测试
	 */
	public void parseIdsTest(){
		getAttachFileDataType().parseIds(param, "2cbdd9be-fb77-4c92-b20f-dc4d3f387611");
	}
	
	/**
	 * 获取值映射测试
	 */
	public void getValueMapTest(){
		getAttachFileDataType().getValueMap(param, "2cbdd9be-fb77-4c92-b20f-dc4d3f387611");
	}


	
	/**
	 * 获取大数据类型参数
	 * @return
	 */
	private Map getParams(){
		Attribute attr = templetFacade.loadAttribute("2dc34422-096e-432a-acdc-aa5abd28f29f");
		// The map starts from the attribute's own params, then gains the command, the attribute
		// object and, under "attr", its bean properties as a map.
		Map param = getAttachFileDataType().asParamMap(attr.getParams());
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
