/*
 * Exercises the data type registered under "text" with a parameter map built once per test object
 * from a stored attribute. getDbDataTypeTest is the only method that checks its result, asserting
 * a non-null column type for "oracle"; the others pass if their calls do not throw.
 */
package com.callaria.coredb.datatype.test;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.datatype.impl.TextDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.render.HtmlComponentBuilder;
import com.callaria.coredb.test.TestContext;

import java.util.Date;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.util.Assert;

public class TextDataTypeTest extends TestCase {

	private TempletFacade templetFacade = TestContext.getInstance()
			.getTempletFacade();

	private TextDataType textDataType = ((TextDataType) DataTypeMgr
			.getInstance().getDataType("text"));

	/**
	 * Field initializers run in declaration order, so this must stay below templetFacade and
	 * textDataType, which getParams reads.
	 */
	private Map param = getParams();

	public void parseHtmlStrTest() {
		// The value rendered is a Date object rather than a string.
		this.textDataType.parseHtmlStr(HtmlComponentBuilder.RENDERTYPE_VIEW, this.param, new Date());
	}

	public void getDbDataTypeTest() {
		String dbType = this.textDataType.getDbDataType(this.param, "oracle");
		Assert.notNull(dbType, "解析dbType失败！");
	}

	public void getSqlQueryStrTest() {
		this.textDataType.getSqlQueryStr("oracle", this.param, "文本值122“：12322dd");
	}

	public void saveDataValueTest() {
		Attribute attr = this.templetFacade
				.loadAttribute("a5ad38ab-4707-4984-991e-cbba33a6a23c");
		// No owning instance is supplied; only the attribute id, the shared map and the text value
		// are passed.
		this.textDataType.saveDataValue(attr.getId(), this.param, null,
				"文本值122“：12322dd");
	}

	public void compareValueTest() {
		// The loaded attribute is not kept; the comparison uses only the two strings and the
		// shared map.
		this.templetFacade
				.loadAttribute("a5ad38ab-4707-4984-991e-cbba33a6a23c");
		String oldValue = "oldValue";
		String newValue = "newValue";
		this.textDataType.compareValue(newValue, oldValue, null, this.param);
	}

	/**
	 * Builds the map the same way as the refer test does, but for a different attribute. If
	 * BeanUtils.describe throws, the trace is printed and the map is returned without "attr".
	 */
	private Map getParams() {
		Attribute attr = this.templetFacade
				.loadAttribute("a5ad38ab-4707-4984-991e-cbba33a6a23c");
		Map param = this.textDataType.asParamMap(attr.getParams());
		param.put("command", "update");
		param.put("attribute", attr);
		try {
			param.put("attr", BeanUtils.describe(attr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param;
	}
}
