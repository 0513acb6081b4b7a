/*
 * Calls the "richText" data type's HTML rendering and its value comparison on fixed markup;
 * neither method checks a result, so each fails only if the call throws.
 */
package com.callaria.coredb.datatype.test;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.datatype.impl.RichTextDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.render.HtmlComponentBuilder;
import com.callaria.coredb.test.TestContext;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.beanutils.BeanUtils;

public class RichTextDataTypeTest extends TestCase {

	private TempletFacade templetFacade = TestContext.getInstance()
			.getTempletFacade();

	private RichTextDataType richTextDataType = ((RichTextDataType) DataTypeMgr
			.getInstance().getDataType("richText"));

	public void parseHtmlStrTest() throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		Attribute attr = this.templetFacade
				.loadAttribute("60a5ea70-9dfa-4e5a-9d73-1b1f9fb52e57");
		// Unlike the sibling tests, the parameter map is built per call here, with "omitTime" set
		// to "true" alongside the bean description.
		Map params = richTextDataType.asParamMap(attr.getParams());
		params.put("omitTime", "true");
		// BeanUtils.describe exceptions are not caught here; they propagate through the method's
		// throws clause.
		params.put("attr", BeanUtils.describe(attr));
		this.richTextDataType.parseHtmlStr(HtmlComponentBuilder.RENDERTYPE_VIEW, params, "<p>\rccccccc<br></p>");
	}

	public void compareValueTest() {
		// The old and new strings differ only in the line break: a carriage return in the old
		// value against a line feed in the new one.
		String oldValue = "<p>\rccccccc<br></p>";
		String newValue = "<p>\nccccccc<br></p>";
		// No ids and no parameter map are passed; only the two strings reach compareValue.
		richTextDataType.compareValue(newValue, oldValue, null, null);
	}
}
