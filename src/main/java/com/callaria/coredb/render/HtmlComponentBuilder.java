/*
 * Contract for turning AttributeValue objects into HTML fragments. Int codes select the mode:
 * edit, query, view, hidden, define and optional values.
 */
package com.callaria.coredb.render;

import com.callaria.coredb.entity.AttributeValue;

import java.util.List;
import java.util.Map;

public interface HtmlComponentBuilder {
	/**
	 * These codes 1 to 6 are passed as renderType, and the dynaform Render interface repeats the
	 * same values.
	 */
	public static final int RENDERTYPE_EDIT = 1;

	public static final int RENDERTYPE_QUERY = 2;

	public static final int RENDERTYPE_VIEW = 3;

	public static final int RENDERTYPE_HIDDENT = 4;

	/** 定义模板 */
	public static final int RENDERTYPE_DEFINE = 5;

	/** 模板所需的属性候选值 */
	public static final int RENDERTYPE_OPTIONALVALUES = 6;
	

	/**
	 * 将属性填充到展现模板中
	 * 
	 * @param list
	 *            AttributeValue对象的列表
	 * @return
	 */
	public Map build(List list);

	/**
	 * 将属性渲染成HTML片段
	 * 
	 * @param attr
	 * @param renderType
	 * @return
	 */
	public String toHtmlString(AttributeValue attr, int renderType);
}
