package com.callaria.coredb.support.dynaform.form.logic;

import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.support.dynaform.form.bean.TempletViewConf;

/**
 * TempletViewConf 服务外观接口.<br>
 */
public interface TempletViewConfFacade {
	/**
	 * 保存编辑表单
	 * 
	 * @param templetId
	 * @param form
	 */
	public void updateEditForm(String templetId, String form);

	/**
	 * 更新视图配置信息的屏蔽表单
	 * 
	 * @param conf
	 */
	public void updateExcludeForm(TempletViewConf conf);
	
	/**
	 * 保存查看表单
	 * 
	 * @param templetId
	 * @param form
	 */
	public void updateViewForm(String templetId, String form);
	
	/**
	 * 根据模型id读取视图配置信息
	 * 
	 * @param templetId
	 * @return
	 */
	public TempletViewConf loadTempletViewConf(String templetId);

	/**
	 * 根据模型id读取编辑表单信息
	 * 
	 * @param templetId
	 * @return
	 */
	public TempletViewConf loadEditForm(String templetId);
	
	/**
	 * 根据模型id读取查看表单信息
	 * 
	 * @param templetId
	 * @return
	 */
	public TempletViewConf loadViewForm(String templetId);
	
	/**
	 * 根据模型id读取屏蔽表单信息
	 * 
	 * @param templetId
	 * @return
	 */
	public TempletViewConf loadExcludeForm(String templetId);
	
	/**
	 * 保存TempletViewConf
	 * 
	 * @param tvc
	 */
	public void updateTempletViewConf(TempletViewConf tvc);
	
	/**
	 * 插入TempletViewConf
	 * 
	 * @param tvc
	 */
	public void insertTempletViewConf(TempletViewConf tvc);
	
	/**
	 * 删除TempletViewConf
	 * 
	 * @param templetId
	 */
	public void deleteTempletViewConf(String templetId);
	
	/**
	 * 判断一个属性是否在列表显示列属性内<br>
	 * 
	 * @param templetId 对象模型ID
	 * @param attrCode 属性代码
	 * 
	 * @return 是否在列表显示列属性内
	 */
	public boolean isResListAttr(String templetId, String attrCode);
	
	/**
	 * 判断一个属性是否在设计的查询关键字中
	 * @param templetId
	 * @param attrCode
	 * @return
	 */
	public boolean isQueryCondition(String templetId, String attrCode);
	
	/**
	 * 把一个属性设置为在设计的查询关键字中
	 * @param templetId
	 * @param attrCode
	 */
	public void addQueryCondition(String templetId, String attrCode);
	
	/*
	 * 把一个属性从查询关键字中消除
	 * @param templetId
	 * @param attrCode
	 */
	public void delQueryCondition(String templetId, String attrCode);
	
	/**
	 * 把一个属性加到列表显示列属性内
	 * 
	 * @param templetId
	 * @param attrCode
	 */
	public void addResListAttr(String templetId, String attrCode);
	
	/**
	 * 把一个属性从列表显示列属性内去除
	 * 
	 * @param templetId
	 * @param attrCode
	 */
	public void delResListAttr(String templetId, String attrCode);
	
	/**
	 * 修改模板属性代码
	 * @param templetId
	 * @param oldAttrCode
	 * @param newAttrCode
	 */
	public void updateAttributeCode(String templetId, String oldAttrCode, String newAttrCode);

	/**
	 * 根据模型和查看/编辑表单的标志,<br>
	 * 向上迭代父模型的视图配置,直到找到属性或父模型为空.
	 * @param template    模型
	 * @param viewOrEdit  查看或编辑表单的标志
	 */
	public TempletViewConf deepSearchForm(Templet template,boolean viewOrEdit);
	
	/**
	 * 把一个属性排序方式设为全局排序方式
	 * 
	 * @param templetId
	 * @param attrCode
	 */
	public void addGloableSortAttr(String templetId, String attrCode);
	
	/**
	 * 把一个属性从全局排序方式中清除
	 * 
	 * @param templetId
	 * @param attrCode
	 */
	public void delGloableSortAttr(String templetId, String attrCode);
}
