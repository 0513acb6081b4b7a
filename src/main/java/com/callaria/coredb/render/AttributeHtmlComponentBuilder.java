/*
 * Renders AttributeValue objects into HTML strings through each attribute's DataType, and sets up
 * one static FreeMarker configuration that all instances share. The template loader, number
 * format, encoding and shared variables are set on that configuration when an instance is built.
 * dealFreeMarker and addSharedVariable then work against that same configuration.
 */
package com.callaria.coredb.render;

import com.callaria.common.util.EvaluateUtil;
import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.datatype.DataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.AttributeValue;

import freemarker.cache.URLTemplateLoader;
import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModelException;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 与界面模板的属性展现方式进行交互的类，封装有渲染属性的方法
 * 
 */
public class AttributeHtmlComponentBuilder implements HtmlComponentBuilder {
	private static final Configuration FM_CONFIG = new Configuration();

	private final static transient Log logger = LogFactory
			.getLog(AttributeHtmlComponentBuilder.class);

	/**
	 * FM_CONFIG and logger must be declared above this line, because this constructor runs during
	 * static initialization and uses both.
	 */
	private static final AttributeHtmlComponentBuilder instance = new AttributeHtmlComponentBuilder();

	/**
	 * Each new instance reconfigures the shared static FM_CONFIG, not a per-instance copy.
	 */
	public AttributeHtmlComponentBuilder() {
		loadHtmlComponentTemplate();
	}

	public static AttributeHtmlComponentBuilder getInstance() {
		return instance;
	}

	/**
	 * Returns null for a null or empty list. Keys are attribute names, so a later value with the
	 * same name overwrites an earlier one. Every entry is rendered in edit mode, and each element
	 * must be an AttributeValue.
	 */
	public Map build(List list) {
		if (list != null && !list.isEmpty()) {
			Map map = new HashMap();
			Iterator<AttributeValue> it = list.iterator();
			while (it.hasNext()) {
				AttributeValue attrValue = it.next();
				map.put(attrValue.getAttribute().getName(), toHtmlString(
						attrValue, RENDERTYPE_EDIT));
			}
			return map;
		}
		return null;
	}

	public String toHtmlString(AttributeValue attrValue, int renderType) {
		// A null value renders as an empty string instead of failing.
		if (attrValue == null) {
			return "";
		}

		Attribute attr = attrValue.getAttribute();
		DataType type = attr.getDataType();
		Map params = attr.getParamsMap();
		// For example, maxValCount 3 passes the whole list from getDataValues, while maxValCount 1
		// passes only the single value's raw value.
		if (attr.getMaxValCount() > 1) {
			return type.parseHtmlStr(renderType, params, attrValue
					.getDataValues());
		} else {

			return type.parseHtmlStr(renderType, params, attrValue
					.getDataValue().getValue());
		}
	}

	/**
	 * The loader reads this only when a template is requested, after class initialization has
	 * finished, so its declaration below instance does not matter.
	 */
	private static Class CLASS_FOR_GET_TEMPLATE_URL = AbstractDataType.class;

	/**
	 * 加载出数据类型的展现模板
	 */
	private static void loadHtmlComponentTemplate() {
		try {
			/* 设定模板的路径 */
			FM_CONFIG.setTemplateLoader(new URLTemplateLoader() {
				@Override
				protected URL getURL(String name) {
					// Class.getResource resolves a relative name against AbstractDataType's
					// package, so "text.ftl" is looked up as template/text.ftl beside that class,
					// and the second path is tried only if the first is absent.
					URL url = CLASS_FOR_GET_TEMPLATE_URL.getResource(new StringBuilder(
							"template/").append(name).toString());
					if (url == null)
						url = CLASS_FOR_GET_TEMPLATE_URL.getResource(new StringBuilder(
								"../../carrier/cmdb/datatype/template/").append(name)
								.toString());
					return url;
				}
			});

			/* 设定模板的编码为UTF-8 */
			FM_CONFIG.setEncoding(Locale.getDefault(), "UTF-8");

			// Numbers print without grouping and with up to eight decimals, so 1234.5 gives
			// "1234.5" and 3.0 gives "3".
			FM_CONFIG.setNumberFormat("0.########");

			// The static model descriptor for our own static methods:
			BeansWrapper beansWrapper = BeansWrapper.getDefaultInstance();
			// Exposes static methods to templates, so the UUID class can be called from template
			// code.
			TemplateHashModel staticModel = beansWrapper.getStaticModels();

			// put uuid
			FM_CONFIG.setSharedVariable("UUID", staticModel
					.get("com.callaria.common.util.UUID"));
			// 多值属性的分隔符
			FM_CONFIG.setSharedVariable("multiple_value_delimite", ",");
		} catch (Exception e) {
			logger.warn("加载数据类型的展现模板时发生错误！");
			// Because the constructor calls this during static initialization, a failure here
			// surfaces as ExceptionInInitializerError on first use of the class.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 向模板增加共享变量
	 * 
	 * @param name
	 * @param obj
	 */
	public static void addSharedVariable(String name, Object obj) {
		try {
			// The variable goes into the shared static configuration, so every later template run
			// sees it.
			FM_CONFIG.setSharedVariable(name, obj);
		} catch (TemplateModelException e) {
			logger.warn("设置数据类型的共享变量时发生错误！");
			throw new RuntimeException(e);
		}
	}

	public String dealFreeMarker(String str, Map variables) throws Exception {
		// Appends ".ftl" to the name, so "text" becomes "text.ftl" and null becomes "null.ftl". It
		// then passes the name, the shared configuration and the variables to
		// EvaluateUtil.DEFAULT.
		return EvaluateUtil.DEFAULT.dealFreeMarker(FM_CONFIG, new StringBuilder(
				String.valueOf(str)).append(".ftl").toString(), variables);
	}
}
