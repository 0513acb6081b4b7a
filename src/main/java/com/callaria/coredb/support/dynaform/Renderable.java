package com.callaria.coredb.support.dynaform;

/**
 * 可以被渲染的接口
 * 
 */
public interface Renderable {
    /**
     * 使用指定的渲染器进行渲染
     * 
     * @param render
     *            渲染器
     * @return 渲染结果
     */
    public String rend(Render render);
}
