package com.callaria.coredb.render;

/**
 * 可以被渲染的接口
 *
 */
public interface Renderable{
}
