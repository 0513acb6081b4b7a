/*
 * Renders a named FreeMarker template to a string: the caller's Configuration locates the
 * template, and the output is buffered in a StringWriter before being returned.
 */
package com.callaria.common.util;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

/**
 * 模板求值工具。
 */
public class EvaluateUtil {
	/**
	 * Shared instance; the class holds no state, so one object can serve every caller.
	 */
	public static final EvaluateUtil DEFAULT = new EvaluateUtil();

	/**
	 * 用给定配置加载名为templateName的FreeMarker模板，以vars为数据模型执行，返回生成的文本。
	 */
	public String dealFreeMarker(Configuration cfg, String templateName, Map vars)
			throws IOException, TemplateException {
		Template template = cfg.getTemplate(templateName);
		StringWriter sw = new StringWriter();
		template.process(vars, sw);
		return sw.toString();
	}
}
