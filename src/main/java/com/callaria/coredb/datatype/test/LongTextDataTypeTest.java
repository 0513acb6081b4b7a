/*
 * Checks only that the long text type's getDbDataType and compareValue run without throwing;
 * neither result is inspected.
 */
package com.callaria.coredb.datatype.test;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.datatype.impl.LongTextDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.test.TestContext;

import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 长文本类型测试类
 *
 */
public class LongTextDataTypeTest extends TestCase{
	private TempletFacade templetFacade = TestContext.getInstance().getTempletFacade();
	private LongTextDataType ltdt = (LongTextDataType)DataTypeMgr.getInstance().getDataType("longText");
	
	/**
	 * 获取关联数据库类型参数
	 */
	public void getDbDataTypeTest(){
		Attribute attr = templetFacade.loadAttribute("bd41cd6a-aef1-4ef6-a2c5-fa8f00f4cabb");
		// Unlike the other tests, only "attr" is added here, with no command or attribute entries.
		Map params = ltdt.asParamMap(attr.getParams());
		
		try {
			params.put("attr", BeanUtils.describe(attr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ltdt.getDbDataType(params, "oracle");
	}
	
	public void compareValueTest(){
		String str1 = "我，士大夫，，ik》《《《《\t";
		String str2 = "我，士大夫，，ik》《《《《\t";
		// Identical strings containing full-width punctuation and a tab, compared with null ids
		// and params.
		ltdt.compareValue(str1, str2, null, null);
	}
	
}
