/*
 * JUnit 3 test case. It loads one attribute by id through the test context's TempletFacade, wraps
 * it in an AttributeValue with a fixed value, and calls one HTMLRender mode per method.
 */
package com.callaria.coredb.render.test;

import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.render.HTMLRender;
import com.callaria.coredb.test.TestContext;

import junit.framework.TestCase;

public class HTMLRenderTest extends TestCase{
	
	/**
	 * Obtained from the shared TestContext each time a test instance is constructed.
	 */
	TempletFacade templetFacade = TestContext.getInstance().getTempletFacade();
	
	/**
	 * A separate instance from the singleton that renderEditTest uses through getInstance.
	 */
	HTMLRender htmlRender = new HTMLRender();
	
	public void renderEditTest(){
		// All four methods repeat the same load-and-wrap steps, so a change to the attribute id
		// must be made in each.
		Attribute attr = templetFacade.loadAttribute("7fd08b25-174c-44ad-bf56-db650cbaa77b");
		AttributeValue av = new AttributeValue(attr,"资源的类型");
		HTMLRender.getInstance().renderEdit(av);
	}
	
	public void renderQueryTest(){
		Attribute attr = templetFacade.loadAttribute("7fd08b25-174c-44ad-bf56-db650cbaa77b");
		AttributeValue av = new AttributeValue(attr,"资源的类型");
		htmlRender.renderQuery(av);
	}
	
	public void renderViewTest(){
		Attribute attr = templetFacade.loadAttribute("7fd08b25-174c-44ad-bf56-db650cbaa77b");
		AttributeValue av = new AttributeValue(attr,"资源的类型");
		htmlRender.renderView(av);
	}
	
	public void renderHiddentTest(){
		Attribute attr = templetFacade.loadAttribute("7fd08b25-174c-44ad-bf56-db650cbaa77b");
		AttributeValue av = new AttributeValue(attr,"资源的类型");
		htmlRender.renderHiddent(av);
	}
}
