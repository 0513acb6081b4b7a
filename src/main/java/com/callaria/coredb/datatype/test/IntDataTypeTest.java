/*
 * Compares 1 with 0 through the data type registered as "int", with null ids and params, without
 * checking the returned value.
 */
package com.callaria.coredb.datatype.test;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.datatype.impl.IntDataType;
import com.callaria.coredb.test.TestContext;

import junit.framework.TestCase;

/**
 * 整形类型测试类
 *
 */
public class IntDataTypeTest extends TestCase {
	/**
	 * Calls TestContext.getInstance() before the data type is looked up, since field initializers
	 * run in order.
	 */
	private TestContext run = TestContext.getInstance();
	IntDataType intdt = (IntDataType) DataTypeMgr.getInstance().getDataType("int");

	/**
	 * 比较值测试
	 */
	public void compareValueTest(){
		intdt.compareValue(1, 0, null, null);
	}
}
