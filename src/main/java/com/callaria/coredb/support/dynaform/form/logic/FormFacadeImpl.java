package com.callaria.coredb.support.dynaform.form.logic;

import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.support.dynaform.form.bean.DynaForm;
import com.callaria.coredb.support.dynaform.form.bean.DynaFormImpl;
import com.callaria.coredb.support.dynaform.form.dao.DynaFormDao;

import java.util.Date;
import java.util.List;

public class FormFacadeImpl implements FormFacade {

	private DynaFormDao formDao;

	public FormFacadeImpl() {
		super();
	}

	/**
	 * 删除表单记录
	 * @param id 表单记录ID
	 */
	public void deleteForm(String id) {
		formDao.deleteForm(id);
	}

	/**
	 * Dependency Injection
	 * @param formDao
	 *            The formDao to set.
	 */
	public void setFormDao(DynaFormDao formDao) {
		this.formDao = formDao;
	}

	/**
	 * <p>
	 * insertForm.
	 * </p>
	 * @param form
	 *            a {@link com.callaria.coredb.support.dynaform.form.bean.DynaForm} object.
	 */
	public void insertForm(DynaForm form) {
		// The modified time is stamped here before the DAO assigns an id when missing.
		form.setModifiedTime(new Date());
		formDao.insertForm(form);
	}

	/**
	 * <p>
	 * loadForm.
	 * </p>
	 * @param id
	 *            a {@link java.lang.String} object.
	 * @return a {@link com.callaria.coredb.support.dynaform.form.bean.DynaForm} object.
	 */
	public DynaForm loadForm(String id) {
		return formDao.loadForm(id);
	}

	/**
	 * 获取默认的表单
	 * 
	 * @param bizModuleId
	 */
	public DynaForm loadDefaultForm(String bizModuleId) {
		return formDao.loadDefaultForm(bizModuleId);
	}

	/**
	 * <p>
	 * selectForm.
	 * </p>
	 * @param form
	 *            form
	 * @param pageInfo
	 *            pageInfo
	 * @return a {@link com.callaria.component.pagination.PagedList} object.
	 */
	public List selectForm(DynaForm form, PageInfoWrapper pageInfo) {
		return formDao.selectForm(form, pageInfo);
	}

	/**
	 * <p>
	 * updateForm.
	 * </p>
	 * @param form
	 *            form
	 */
	public void updateForm(DynaForm form) {
		formDao.updateForm(form);
	}

	/**
	 * 更新动态表单（form）模型内容
	 * 
	 * @param form
	 *            表单记录（含表单模型内容XML）
	 */
	public void updateFormModel(DynaForm form) {
		formDao.updateFormModel(form);
	}

	public List selectFormByModule(String moduleId) {
		DynaForm form = new DynaFormImpl();
		form.setBizModuleId(moduleId);
		// Null page info returns all matching forms.
		return this.selectForm(form, null);
	}

	/**
	 * Clears the flag on the current default of the same module before flagging the given form, so
	 * one module keeps at most one default. An unknown id does nothing. The two updates run
	 * separately.
	 */
	public void setDefaultForm(String formId) {
		DynaForm form = formDao.loadForm(formId);
		if (form == null)
			return;
		DynaForm defaultForm = this.loadDefaultForm(form.getBizModuleId());
		if (defaultForm != null) {
			defaultForm.setDefaultForm(false);
			updateForm(defaultForm);
		}
		form.setDefaultForm(true);
		updateForm(form);
	}

	public List<DynaForm> selectBuiltinForm() {
		DynaForm cond = new DynaFormImpl();
		cond.setBuiltin(true);
		return formDao.selectForm(cond, null);
	}
}
