package com.callaria.coredb.support.dynaform.form.dao;

import com.callaria.coredb.support.dynaform.form.bean.TempletViewConf;

/**
 * TempletViewConf Dao接口.<br>
 * 
 */
public interface TempletViewConfDao {
	/**
	 * 插入视图配置信息
	 * 
	 * @param conf
	 */
	public void insert(TempletViewConf conf);
	
	/**
	 * 删除视图配置信息
	 * 
	 * @param templetId
	 */
	public void delete(String templetId);
	
	/**
	 * 更新视图配置信息
	 * 
	 * @param conf
	 */
	public void update(TempletViewConf conf);
	
	/**
	 * 更新视图配置信息的编辑表单
	 * 
	 * @param templetId
	 * @param form
	 */
	public void updateEditForm(String templetId, String form);
		
	/**
	 * 更新视图配置信息的查看表单
	 * 
	 * @param templetId
	 * @param form
	 */
	public void updateViewForm(String templetId, String form);
	
	/**
	 * 更新视图配置信息的屏蔽表单
	 * 
	 * @param conf
	 */
	public void updateExcludeForm(TempletViewConf conf);
	
	/**
	 * 根据对象模型id获取视图配置信息
	 * @param templetId
	 * @return
	 */
	public TempletViewConf load(String templetId);
	
	/**
	 * 根据对象模型id获取编辑表单信息
	 * @param templetId
	 * @return
	 */
	public TempletViewConf loadEditForm(String templetId);
	
	/**
	 * 根据对象模型id获取查看表单信息
	 * @param templetId
	 * @return
	 */
	public TempletViewConf loadViewForm(String templetId);
	
	/**
	 * 根据对象模型id获取屏蔽表单信息
	 * @param templetId
	 * @return
	 */
	public TempletViewConf loadExcludeForm(String templetId);
}
