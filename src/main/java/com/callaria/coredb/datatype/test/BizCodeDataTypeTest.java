/*
 * Calls each method of the data type registered as "dict" with a fixed value id and a parameter
 * map built from one stored attribute. Only testBizCodeDataType has JUnit 3's test prefix, so it
 * is the single test and runs the other methods in order. None of them asserts, so a failure means
 * an exception was thrown.
 */
package com.callaria.coredb.datatype.test;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.datatype.impl.BizCodeDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.test.TestContext;

import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 
 * 业务编码数据类型测试类
 * 
 * 业务编码对应数据字典类型
 * 
 */
public class BizCodeDataTypeTest extends TestCase {
	private TempletFacade templetFacade = TestContext.getInstance().getTempletFacade();
	private BizCodeDataType bcdt = (BizCodeDataType)DataTypeMgr.getInstance().getDataType("dict");
	/**
	 * Declared after bcdt and templetFacade, because getParams needs both during field
	 * initialization.
	 */
	private Map param = getParams();
	
	/**
	 * 解析显示值
	 */
	public void parseDisplayValue(){
		String value = "559cc449-2a9e-499b-b588-d869dbee3647";
		bcdt.parseDisplayValue(param,value);
	}
	
	/**
	 * 获取数据库数据类型
	 */
	public void getDbDataType(){
		String dbType = "oracle"; 
		bcdt.getDbDataType(param, dbType);
	}
	
	/**
	 * 解析HTML字符串
	 */
	public void parseHtmlStr(){
		int renderType = 3;
		String value = "559cc449-2a9e-499b-b588-d869dbee3647";
		bcdt.parseHtmlStr(renderType, param, value);
	}
	
	/**
	 * 解析目标值
	 */
	public void parseTargetValue(){
		String value = "559cc449-2a9e-499b-b588-d869dbee3647";
		bcdt.parseTargetValue(param, value);
	}
	
	/**
	 * 解析Ids
	 */
	public void parseIds(){
		String value = "559cc449-2a9e-499b-b588-d869dbee3647";
		bcdt.parseIds(param, value);
	}
	
	/**
	 * 获取值映射
	 */
	public void getValueMap(){
		String value = "559cc449-2a9e-499b-b588-d869dbee3647";
		bcdt.getValueMap(param, value);
	}

	/**
	 * 执行全部测试
	 */
	public void testBizCodeDataType(){
		parseDisplayValue();
		getDbDataType();
		parseHtmlStr();
		parseTargetValue();
		parseIds();
		getValueMap();
	}

	/**
	 * 获取业务编码数据类型参数
	 * @return
	 */
	private Map getParams(){
		// Same map layout as the other data type tests: the attribute's params plus command, the
		// attribute and its bean properties under "attr".
		Attribute attr = templetFacade.loadAttribute("4e101f3c-b0f1-43a3-87e3-8735a88dd423");
		Map param = bcdt.asParamMap(attr.getParams());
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
