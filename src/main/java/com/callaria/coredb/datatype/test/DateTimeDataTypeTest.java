/*
 * Calls the datetime data type's methods with the current date and a parameter map built from one
 * stored attribute, without checking any result. saveDataValueTest runs parseTargetValueTest,
 * which calls parseDisplayValue, so both exercise display parsing.
 */
package com.callaria.coredb.datatype.test;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.datatype.impl.DateTimeDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.render.HtmlComponentBuilder;
import com.callaria.coredb.test.TestContext;

import java.util.Date;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 日期类型测试类
 *
 */
public class DateTimeDataTypeTest extends TestCase {
	private TempletFacade templetFacade = TestContext.getInstance().getTempletFacade();
	private DateTimeDataType dtdt = (DateTimeDataType) DataTypeMgr.getInstance().getDataType("datetime");
	/**
	 * Built after dtdt and templetFacade, which getParams uses during construction.
	 */
	private Map param = getParams();
	
	/**
	 * 解析显示值
	 */
	public void parseDisplayValueTest(){
		Date date = new Date();
		dtdt.parseDisplayValue(param,date);
	}
	
	/**
	 * 解析目标值
	 */
	public void parseTargetValueTest(){
		Date date = new Date();
		dtdt.parseDisplayValue(param,date);
	}
	
	/**
	 * 存储数据值
	 */
	public void saveDataValueTest(){
		parseTargetValueTest();
	}
	
	/**
	 * 解析HTML字符串
	 */
	public void parseHtmlStrTest(){
		// Uses the view render type constant from HtmlComponentBuilder instead of a literal
		// number.
		dtdt.parseHtmlStr(HtmlComponentBuilder.RENDERTYPE_VIEW, param, new Date());
	}
	
	/**
	 * 获取SQL查询语句
	 */
	public void getSqlQueryStrTest(){
		dtdt.getSqlQueryStr("oracle", param, new Date());
	}
	
	/**
	 * 解析IDS
	 */
	public void parseIdsTest(){
		dtdt.parseIds(param, new Date());
	}
	
	/**
	 * 比较值测试
	 */
	public void compareValueTest(){
		Date d1 = new Date();
		// Two dates created back to back may differ by a millisecond; ids are passed as null.
		Date d2 = new Date();
		dtdt.compareValue(d1, d2, null, param);
	}

	/**
	 * 获取日期类型参数
	 * @return
	 */
	private Map getParams(){
		Attribute attr = templetFacade.loadAttribute("08af537d-9b38-4456-b0ff-9a26964f1b83");
		Map param = dtdt.asParamMap(attr.getParams());
		param.put("command","update");
		param.put("attribute", attr);
		// Adds "omitTime" as the string "false", alongside the keys the other tests set.
		param.put("omitTime", "false");
		try {
			param.put("attr", BeanUtils.describe(attr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return param;
		
	}
}
