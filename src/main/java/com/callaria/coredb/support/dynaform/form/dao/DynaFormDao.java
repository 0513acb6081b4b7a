package com.callaria.coredb.support.dynaform.form.dao;

import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.component.pagination.PagedList;
import com.callaria.coredb.support.dynaform.form.bean.DynaForm;

/**
 * 动态表单DAO访问接口.<br>
 */
public interface DynaFormDao {
	
	/**
	 * 创建一个动态表单记录
	 * @param form 表单
	 */
	public void insertForm(DynaForm form);
	
	/**
	 * 删除表单记录
	 * @param id 表单记录ID
	 */
	public void deleteForm(String id); 
	
	/**
	 * 更新一个表单纪录
	 * @param form
	 */
	public void updateForm(DynaForm form);
	
	/**
	 * 更新动态表单（form）模型内容
	 * @param form 表单记录（含表单模型内容XML）
	 */
	public void updateFormModel(DynaForm form);
	
	/**
	 * 根据表单记录ID加载表单记录
	 * @param id 表单记录ID
	 * @return DynaForm 表单记录实体
	 */
	public DynaForm loadForm(String id);
	
	/**
	 * 根据查询条件分页查询满足条件的表单记录
	 * @param form 表单记录查询条件
	 * @param pageInfo 分页信息
	 * @return PagedList 表单分页记录列表（装载的是动态表单记录实体：DynaForm）
	 */
	public PagedList selectForm(DynaForm form, PageInfoWrapper pageInfo);
	
	/**
	 * 根据业务模块模型id获取默认的查看表单
	 * @param bizModuleId
	 * @return
	 */
	public DynaForm loadDefaultForm(String bizModuleId);
	
	/**
	 * 根据业务模块模型id获取默认的打印表单
	 * @param bizModuleId
	 * @return
	 */
	public DynaForm loadPrintForm(String bizModuleId);
}
