/*
 * Compares two different float values with the data type registered as "float", passing null ids
 * and null params and not checking the result.
 */
package com.callaria.coredb.datatype.test;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.datatype.impl.FloatDataType;
import com.callaria.coredb.test.TestContext;

import junit.framework.TestCase;

/**
 * 浮点数类型测试类
 *
 */
public class FloatDataTypeTest extends TestCase{
	private TestContext run = TestContext.getInstance();
	private FloatDataType fdt = (FloatDataType) DataTypeMgr.getInstance().getDataType("float");

	/**
	 * 比较值测试
	 */
	public void compareValueTest(){
		float f1 = 1.235f;
		float f2 = 1.125f;
		// Both float literals are autoboxed for the Object parameters.
		this.fdt.compareValue(f1, f2,null,null);
	}
}
