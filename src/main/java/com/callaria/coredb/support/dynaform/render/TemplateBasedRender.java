/*
 * Renders a model object to text with FreeMarker templates loaded from the templates/ folder
 * beside this class on the classpath. rend picks a template through getTemplate, builds a
 * parameter map from the object's bean properties plus appContextPath, this and render, and
 * processes the template into a string. Subclasses supply getRendType, which begins every template
 * name. They also set renderMode and optionalDataModel, which templates can read back through the
 * render parameter.
 */
package com.callaria.coredb.support.dynaform.render;

import com.callaria.common.util.LazyMap;
import com.callaria.coredb.CoreDBConfig;
import com.callaria.coredb.environment.CoreDBContext;
import com.callaria.coredb.support.dynaform.Render;
import com.callaria.coredb.support.dynaform.Renderable;
import com.callaria.coredb.support.dynaform.model.Container;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>功能描述：基于Template的Render基类。本基类使用Template
 * 对Model进行呈现</p>
 */
public abstract class TemplateBasedRender implements Render {
	private static final transient Log logger = LogFactory.getLog(
			TemplateBasedRender.class);

	/** 配置好的Freemarker Engine对象 */
	static Configuration FM_CONFIG = null;
	static {
		// One configuration shared by all renderers, built at class load; template encoding comes
		// from "coredb.encoding", defaulting to UTF-8, for the default locale.
		FM_CONFIG = new Configuration();
		FM_CONFIG.setEncoding(Locale.getDefault(),//将模板的字符集设为默认的编码
				CoreDBConfig.getInstance().getString("coredb.encoding",
						"UTF-8"));
		FM_CONFIG.setClassForTemplateLoading(TemplateBasedRender.class, 
				"templates/");
	}
	
	/**
	 * <p>功能描述：TemplateBasedRender构造器</p>
	 * @param dataModel	呈现所用的数据模型
	 */
	public TemplateBasedRender(Map<String,? extends Object> dataModel){
		this.dataModel = dataModel;
	}
	
	protected Map<String,? extends Object>  dataModel = null;
	
	@Override
	public Map getValues(){
		return dataModel;
	}
	
	/**
	 * Defaults to edit unless a subclass sets it.
	 */
	protected int renderMode = Render.RENDERTYPE_EDIT;
	
	@Override
	public int getRenderMode(){
		return renderMode;
	}
	
	protected Map<String,? extends Object>  optionalDataModel = null;

	@Override
	public Map<String,? extends Object> getOptionalValues(){
		return optionalDataModel;
	}
	
	@Override
	public String rend(Renderable renderable) {
		try {
			Template tpl = getTemplate(renderable);
			//运行模板，生成动态UI显示的UI
			StringWriter sw = new StringWriter();
			// The renderable's bean properties become top-level template variables, and the three
			// extras are put in after them.
			Map params = new LazyMap(new BeanMap(renderable));
			params.put("appContextPath", CoreDBContext.getInstance().getContextUrl());
			params.put("this", renderable);
			params.put("render", this);
			tpl.process(params, sw);
			return sw.toString();
		} catch (Exception e) {
			// Uses the cause's message when there is a cause, otherwise the exception's own; the
			// original exception is kept as the cause of the rethrown one.
			String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
			throw new RuntimeException(message, e);
		}
	}

	/**
	 * Tries names from the renderable's own class up through its superclasses. For example, an
	 * HTMLRender on a Container subclass MyPanel of type "grid" tries html_MyPanel_grid.ftl, then
	 * html_Container_grid.ftl, then html_Object_grid.ftl. Any exception, not only a missing file,
	 * moves the search to the next superclass, and after Object the method throws.
	 */
	protected Template getTemplate(Renderable renderable)throws Exception{
		String rendType = getRendType();
		// Empty for non-containers, so their names are just rendType_ClassName; for containers the
		// type suffix stays the same through the whole superclass walk.
		String containerType = "";
		if(renderable instanceof Container){
			containerType = "_" + ((Container)renderable).getType();
		}
		Class clz = renderable.getClass();
		while(clz != null){
			try {
				String clzName = clz.getSimpleName();
				String tplName = rendType + "_" + clzName + containerType;
				return FM_CONFIG.getTemplate(tplName + ".ftl");
			} catch (Exception e) {
				if(logger.isDebugEnabled()){
					logger.debug(e);
				}
				clz = clz.getSuperclass();
			}
		}
		throw new Exception("查找不到模板！");
	}
	
	abstract protected String getRendType();
}
