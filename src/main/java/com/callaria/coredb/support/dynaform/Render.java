/*
 * Renderer contract for the dynamic form layer. It offers an int render mode, maps of values and
 * optional values, and rend to produce a string from a Renderable. The mode codes mirror
 * HtmlComponentBuilder's.
 */
package com.callaria.coredb.support.dynaform;

import java.util.Map;

public interface Render {
    public static final int RENDERTYPE_EDIT = 1;

    public static final int RENDERTYPE_QUERY = 2;

    public static final int RENDERTYPE_VIEW = 3;

    public static final int RENDERTYPE_HIDDENT = 4;

    /** 定义模板 */
    public static final int RENDERTYPE_DEFINE = 5;

    /** 模板所需的属性候选值 */
    public static final int RENDERTYPE_OPTIONALVALUES = 6;

    /**
     * Names of output kinds, kept apart from the int mode codes above.
     */
    public static final String TYPE_EXTJS = "extjs";

    public static final String TYPE_HTML = "html";

    /**
     * 获得渲染方式
     * 
     * @return　渲染方式
     */
    public int getRenderMode();

    public Map getValues();

    public Map getOptionalValues();

    public String rend(Renderable target);
}
