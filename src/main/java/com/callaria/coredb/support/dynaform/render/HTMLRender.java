/*
 * Template-based renderer for HTML: the type string "html" makes the base class look for templates
 * named html_<ClassName>[_<containerType>].ftl, and the constructors set the render mode and data
 * models that the templates read.
 */
package com.callaria.coredb.support.dynaform.render;

import java.util.Map;

/**
 * <p>功能描述：HTML版本的Render</p>
 */
public class HTMLRender extends TemplateBasedRender {	
	/**
	 * <p>功能描述：HTMLRender构造器</p>
	 * @param renderMode	呈现模式（编辑模式、查看模式）
	 * @param modelValues	呈现所用的数据模型
	 */
	public HTMLRender(int renderMode,Map<String,? extends Object> modelValues){
		super(modelValues);
		this.renderMode = renderMode;
	}
	
	public HTMLRender(int renderMode,Map<String,? extends Object> modelValues,Map<String,? extends Object> optionalModelValues){
		super(modelValues);
		this.renderMode = renderMode;
		this.optionalDataModel = optionalModelValues;
	}

	@Override
	protected String getRendType() {
		return "html";
	}

}
