/*
 * Serves templet view configuration through an injected TempletViewConfDao, which must be set
 * before any call. Three slash-separated lists of attribute codes live in the exclude-form part:
 * result-list columns, query conditions and global sort attributes. Each add or delete method
 * reads a list with loadExcludeForm, edits it and writes it back through updateExcludeForm. When
 * adding to a templet with no configuration, it first inserts an empty row. updateExcludeForm asks
 * the templet cache to re-sort attributes when the global sort string changes. deepSearchForm
 * resolves a view or edit form by walking up a templet's parents.
 */
package com.callaria.coredb.support.dynaform.form.logic;

import com.callaria.coredb.cache.manager.CoreDBCacheMgr;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.support.dynaform.form.bean.TempletViewConf;
import com.callaria.coredb.support.dynaform.form.dao.TempletViewConfDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * TempletViewConfFacadeImpl的实现.<br>
 */
public class TempletViewConfFacadeImpl implements TempletViewConfFacade {
	private TempletViewConfDao templetViewConfDao;
	
	/**
	 * 设置TempletViewConfDao
	 * 
	 * @param templetViewConfDao
	 */
	public void setTempletViewConfDao(TempletViewConfDao templetViewConfDao) {
		this.templetViewConfDao = templetViewConfDao;
	}

	public void deleteTempletViewConf(String templetId) {
		templetViewConfDao.delete(templetId);
	}

	public void insertTempletViewConf(TempletViewConf conf) {
		templetViewConfDao.insert(conf);
	}

	public TempletViewConf loadEditForm(String templetId) {
		return templetViewConfDao.loadEditForm(templetId);
	}

	/**
	 * 根据模型id读取屏蔽表单信息
	 * 
	 * @param templetId
	 * @return
	 */
	public TempletViewConf loadExcludeForm(String templetId) {
		return templetViewConfDao.loadExcludeForm(templetId);
	}
	
	public TempletViewConf loadTempletViewConf(String templetId) {
		return templetViewConfDao.load(templetId);
	}

	public TempletViewConf loadViewForm(String templetId) {
		return templetViewConfDao.loadViewForm(templetId);
	}

	public void updateEditForm(String templetId, String form) {
		templetViewConfDao.updateEditForm(templetId, form);
	}
	
	/**
	 * 更新视图配置信息的屏蔽表单
	 * 
	 * @param conf
	 */
	public void updateExcludeForm(TempletViewConf conf){
		if(conf==null){
			return;
		}
		//如果模板全局排序方式有变化,则需要刷新模板数据
		TempletViewConf oldExcludeForm = templetViewConfDao.loadExcludeForm(conf.getTempletId());
		templetViewConfDao.updateExcludeForm(conf);
		if(conf.getGlobalSortAttr()!=null
				&&(oldExcludeForm==null||!conf.getGlobalSortAttr().equals(oldExcludeForm.getGlobalSortAttr()))){
			CoreDBCacheMgr.getInstance().getTempletCacheFacade().reSortAttribute(conf.getTempletId());
		}
	}

	public void updateTempletViewConf(TempletViewConf conf) {
		templetViewConfDao.update(conf);
	}

	public void updateViewForm(String templetId, String form) {
		templetViewConfDao.updateViewForm(templetId, form);
	}

	public void addResListAttr(String templetId, String attrCode) {
		if(StringUtils.isEmpty(templetId)||StringUtils.isEmpty(attrCode)) return;
		TempletViewConf conf = loadExcludeForm(templetId);
		// Inserting an empty row first gives the later updateExcludeForm a row to update. The new
		// object's lists are null, so the first branch below is taken.
		if(conf==null){
			conf = new TempletViewConf();
			conf.setTempletId(templetId);
			insertTempletViewConf(conf);
		}
		String resListAttr = conf.getResListAttr();
		if(resListAttr==null){
			conf.setResListAttr(attrCode);
		}else{
			
			// Example: "a/b" plus "c" becomes "a/b/c". "a/b" plus "b" stays as it is, yet the row
			// is still written below.
			List list = new ArrayList();
			list.addAll(Arrays.asList(resListAttr.split("/")));
			if(!list.contains(attrCode)){
				list.add(attrCode);
				conf.setResListAttr(StringUtils.join(list.iterator(),"/"));
			}
		}
		
		// This never changes the global sort value, so updateExcludeForm finds it unchanged or
		// null and no re-sort follows.
		updateExcludeForm(conf);
	}

	public void addGloableSortAttr(String templetId, String attrCode) {
		if(StringUtils.isEmpty(templetId)||StringUtils.isEmpty(attrCode)) return;
		TempletViewConf conf = loadExcludeForm(templetId);
		if(conf==null){
			conf = new TempletViewConf();
			conf.setTempletId(templetId);
			insertTempletViewConf(conf);
		}
		String globaleSortAttr = conf.getGlobalSortAttr();
		// An empty string counts as unset, so the code replaces it rather than producing a leading
		// slash.
		if(globaleSortAttr==null||"".equals(globaleSortAttr)){
			conf.setGlobalSortAttr(attrCode);
		}else{
			// Whole slash-separated codes are compared, so a code already listed is not added.
			if(Arrays.asList(globaleSortAttr.split("/")).contains(attrCode)) return;
			else{
				// Example: "a/b" plus "c" gives "a/b/c". updateExcludeForm then sees a changed
				// string and triggers the re-sort.
				conf.setGlobalSortAttr(globaleSortAttr+"/"+attrCode);
			}
		}
		updateExcludeForm(conf);
	}

	public void delGloableSortAttr(String templetId, String attrCode) {
		if(StringUtils.isEmpty(templetId)||StringUtils.isEmpty(attrCode)) return;
		TempletViewConf conf = loadExcludeForm(templetId);
		if(conf==null){
			return;
		}else{
			String globalSortAttr =conf.getGlobalSortAttr();
			if(globalSortAttr==null||"".equals(globalSortAttr)) return;
			else{
				// Removal works on the list of slash-separated codes and drops only an equal entry.
				if(globalSortAttr.equals(attrCode)){
					// A list holding only this code becomes an empty string, not null.
					// updateExcludeForm therefore still compares it and re-sorts, since the old
					// value was non-empty.
					conf.setGlobalSortAttr("");
				}else{
					List list = new ArrayList();
					list.addAll(Arrays.asList(globalSortAttr.split("/")));
					// List.remove drops only the first equal entry. Example: "a/b/c" without "b"
					// gives "a/c". Removing an absent code leaves the string as it was, so
					// updateExcludeForm finds it equal and skips the re-sort.
					list.remove(attrCode);
					conf.setGlobalSortAttr(StringUtils.join(list.iterator(), "/"));
				}
				updateExcludeForm(conf);
			}
		}
	}

	public void delResListAttr(String templetId, String attrCode) {
		if(StringUtils.isEmpty(templetId)||StringUtils.isEmpty(attrCode)) return;
		TempletViewConf conf = loadExcludeForm(templetId);
		if(conf==null){
			return;
		}
		
		String resListAttr = conf.getResListAttr();
		if(resListAttr==null) return;
		List list = new ArrayList();
		list.addAll(Arrays.asList(resListAttr.split("/")));
		// Nothing is written when the code was not in the list.
		if(list.remove(attrCode)){
			conf.setResListAttr(StringUtils.join(list.iterator(), "/"));
			updateExcludeForm(conf);
		}

	}
	
	public void addQueryCondition(String templetId, String attrCode){
		if(StringUtils.isEmpty(templetId)||StringUtils.isEmpty(attrCode)) return;
		TempletViewConf conf = loadExcludeForm(templetId);
		if(conf==null){
			conf = new TempletViewConf();
			conf.setTempletId(templetId);
			insertTempletViewConf(conf);
		}
		String queryCondition = conf.getQueryAttr();
		if(StringUtils.isEmpty(queryCondition)){
			conf.setQueryAttr(attrCode);
		}else{
			List list = new ArrayList();
			list.addAll(Arrays.asList(queryCondition.split("/")));
			if(!list.contains(attrCode)){
				list.add(attrCode);
				conf.setQueryAttr(StringUtils.join(list.iterator(),"/"));
			}
		}
		
		updateExcludeForm(conf);
	}
	
	public void delQueryCondition(String templetId, String attrCode){
		if(StringUtils.isEmpty(templetId)||StringUtils.isEmpty(attrCode)) return;
		TempletViewConf conf = loadExcludeForm(templetId);
		if(conf==null){
			return;
		}
		
		String queryCondition = conf.getQueryAttr();
		if(StringUtils.isEmpty(queryCondition)) return;
		List list = new ArrayList();
		list.addAll(Arrays.asList(queryCondition.split("/")));
		if(list.remove(attrCode)){
			conf.setQueryAttr(StringUtils.join(list.iterator(), "/"));
			updateExcludeForm(conf);
		}
	}

	public boolean isResListAttr(String templetId, String attrCode) {
		if(StringUtils.isEmpty(templetId)||StringUtils.isEmpty(attrCode)) return false;
		TempletViewConf conf = loadExcludeForm(templetId);
		if(conf==null||conf.getResListAttr()==null) return false;
		// Codes are matched whole, so "ab" is not found in "a/abc".
		List list = Arrays.asList(conf.getResListAttr().split("/"));
		return list.contains(attrCode);
	}

	/**
	 * 根据模型和查看/编辑表单的标志,<br>
	 * 向上迭代父模型的视图配置,直到找到属性或父模型为空.
	 * @param template    模型
	 * @param viewOrEdit  查看或编辑表单的标志
	 */
	public TempletViewConf deepSearchForm(Templet template,
			boolean viewOrEdit) {
		TempletViewConf tvc = null;
		// Lookups go through the factory's facade, not this instance. For a view form, the full
		// configuration is loaded with both forms decoded. For an edit form, only the edit form is
		// loaded.
		if (viewOrEdit) {
			tvc = CoreDBFactory.getInstance().getTempletViewConfFacade()
			.loadTempletViewConf(template.getId());
		} else {
			tvc = CoreDBFactory.getInstance().getTempletViewConfFacade()
					.loadEditForm(template.getId());
		}
		if (tvc != null) {
			String formModel = viewOrEdit ? tvc.getViewForm() : tvc
					.getEditForm();
			
			// 编辑表单，查看表单处理
			// 查看表单可以使用编辑表单的设置
			// 但编辑表单不能使用查看表单的设置
			if (viewOrEdit && tvc.getViewForm() == null
					&& tvc.getEditForm() != null) {
				// The copy is stored on the returned object, so callers read getViewForm either
				// way. Only a null view form falls back; an empty one does not, and the search
				// then moves to the parent.
				formModel = tvc.getEditForm();
				tvc.setViewForm(formModel);
			}
			
			if (StringUtils.isNotEmpty(formModel)) {
				return tvc;
			}
		}
		// 父模型处理
		Templet parent = template.getParent();
		if (parent != null) {
			// Each call climbs one parent, and template must be non-null because its id is read
			// first. Example: if a child has no configuration and its parent's view form is set,
			// the parent's configuration is returned.
			return deepSearchForm(parent, viewOrEdit);
		}
		// 父模型为空返回空值
		return null;
	}

	public boolean isQueryCondition(String templetId, String attrCode) {
		if(StringUtils.isEmpty(templetId)||StringUtils.isEmpty(attrCode)) return false;
		TempletViewConf conf = loadExcludeForm(templetId);
		if(conf==null){
			return false;
		}
		String queryCondition = conf.getQueryAttr();
		if(StringUtils.isEmpty(queryCondition)){
			return false;
		}else{
			List conds = new ArrayList();
			conds.addAll(Arrays.asList(queryCondition.split("/")));
			return conds.contains(attrCode);
		}
	}

	public void updateAttributeCode(String templetId,String oldAttrCode, String newAttrCode) {
		if(templetId==null||oldAttrCode==null||newAttrCode==null) return;
		// This reads and writes through the DAO directly, so updateExcludeForm's re-sort check
		// does not run even when the global sort list is renamed.
		TempletViewConf viewConf = templetViewConfDao.loadExcludeForm(templetId);
		if(viewConf==null) return;
		if(viewConf.getQueryAttr()!=null){
			// Only whole slash-separated codes equal to the old code are replaced.
			viewConf.setQueryAttr(renameCode(viewConf.getQueryAttr(), oldAttrCode, newAttrCode));
		}
		if(viewConf.getResListAttr()!=null){
			viewConf.setResListAttr(renameCode(viewConf.getResListAttr(), oldAttrCode, newAttrCode));
		}
		if(viewConf.getGlobalSortAttr()!=null){
			viewConf.setGlobalSortAttr(renameCode(viewConf.getGlobalSortAttr(), oldAttrCode, newAttrCode));
		}
		templetViewConfDao.updateExcludeForm(viewConf);
	}

	private String renameCode(String codes, String oldCode, String newCode) {
		// The -1 limit keeps trailing empty parts, so every separator survives. Example: "a/b/"
		// with b renamed to c gives "a/c/". Without the limit the parts would be [a, b] and the
		// result "a/c".
		String[] parts = codes.split("/", -1);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals(oldCode)) parts[i] = newCode;
		}
		return StringUtils.join(parts, "/");
	}
}
