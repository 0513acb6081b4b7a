package com.callaria.coredb.support.dynaform.form.logic;

import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.support.dynaform.form.bean.DynaForm;

import java.util.List;

public interface FormFacade {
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
	public void updateForm(DynaForm form) ;
	
	/**
	 * 更新动态表单（form）模型内容
	 * @param form 表单记录（含表单模型内容XML）
	 */
	public void updateFormModel(DynaForm form) ; 
	
	/**
	 * 根据表单记录ID加载表单记录
	 * @param id 表单记录ID
	 * @return DynaForm 表单记录实体
	 */
	public DynaForm loadForm(String id);

	/**
	 * 根据业务模块模型id获取默认的查看表单
	 * 
	 * @param bizModuleId
	 * @return
	 */
	public DynaForm loadDefaultForm(String bizModuleId);
	
	/**
	 * 根据查询条件分页(当pageInfo = null时，则为查询所有此记录)查询满足条件的表单记录
	 * @param form 表单查询条件
	 * @param pageInfo 分页包装对象
	 * @return List 表单记录列表（装载的是动态表单记录实体：DynaForm）
	 */
	public List selectForm(DynaForm form, PageInfoWrapper pageInfo);
	
	/**
	 * Lists every form of the given module, unpaged.
	 */
	public List selectFormByModule(String moduleId);
	
	/**
	 * 将某普通表单设为默认表单
	 * @param formId
	 */
	public void setDefaultForm(String formId);

	/**
	 * 读取系统内置表单
	 * @return
	 */
	public List<DynaForm> selectBuiltinForm();
}
