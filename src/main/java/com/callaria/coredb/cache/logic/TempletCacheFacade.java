/*
 * Declares the read side of the templet cache: lookups by code, id or path, navigation of the type
 * tree that the paths encode (parent, direct children, all descendants, roots), and re-sorting of
 * one templet's attributes.
 */
package com.callaria.coredb.cache.logic;

import com.callaria.coredb.entity.Templet;

import java.util.List;

/**
 * 配置项类型缓存
 * 
 */
public interface TempletCacheFacade {

	/**
	 * 根据配置项类型Code取得配置项类型对象
	 */
	public abstract Templet getTempletByCode(String templetCode);

	/**
	 * 根据配置项类型ID取得配置项类型对象
	 */
	public abstract Templet getTempletById(String templetId);

	/**
	 * 根据配置项类型Path取得配置项类型对象
	 */
	public abstract Templet getTempletByPath(String templetPath);
	
	/**
     * 取得配置项类型到所有子类型的树
     */
    public Templet getChildrenAsHierarchy(Templet templet);
    
    /**
     * 取得配置项类型templet的所有直接子类型集合
     */
    public List<Templet> getChildren(Templet templet);
    
    /**
     * 取得配置项类型templet的所有下级子类型集合
     */
    public List<Templet> getAllChildren(Templet templet);
    
    /**
     * 取得配置项类型树中所有根配置项类型
     */
    public List<Templet> getRootTemplets();
    
    public Templet getParentTemplet(Templet templet);

	/**
	 * Re-orders, in place, the attributes of the cached templet with this id.
	 */
	public abstract void reSortAttribute(String templetID);
}
