/*
 * Maintains dictionary types and items through the DAO and keeps a static cache of types grouped
 * by module. Each type change (insertModule, deleteModuleByBusinessName) rebuilds the cache by
 * querying all types again, and init must run once after the DAO is set. Item operations leave the
 * cache alone. Loading an item climbs its parent links to build a path label, and deleting an item
 * first collects its whole subtree breadth-first.
 */
package com.callaria.component.bizcode.logic.internal;

import com.callaria.common.util.UUID;
import com.callaria.component.bizcode.DuplicateBizCodeException;
import com.callaria.component.bizcode.bean.BizCode;
import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.component.bizcode.dao.BizCodeDao;
import com.callaria.component.bizcode.logic.BizCodeFacade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 字典的加载与维护：字典类型（及其所属模块）和字典项的增删改。
 */
public class BizCodeMgrFacade {
	private static final transient Log logger = LogFactory.getLog(BizCodeMgrFacade.class);

	/**
	 * 模块名到模块（含其字典类型）的缓存，启动时由init装载，字典类型变化时重新装载。
	 */
	public static volatile Map<String, Module> modulesCache = new LinkedHashMap<String, Module>();

	/**
	 * 模块：一组字典类型。
	 */
	public static class Module {
		/**
		 * Types appear in the order the type query returned them.
		 */
		private final List<BizCodeBean> types = new ArrayList<BizCodeBean>();

		public List<BizCodeBean> getTypes() {
			return types;
		}
	}

	private BizCodeDao bizCodeDao;

	public void setBizCodeDao(BizCodeDao bizCodeDao) {
		this.bizCodeDao = bizCodeDao;
	}

	/**
	 * 装载模块缓存
	 */
	public void init() {
		refreshModulesCache();
	}

	/**
	 * Builds a fresh map and publishes it in one assignment, so a concurrent reader never sees a
	 * half-built cache; types without a module are skipped.
	 */
	private void refreshModulesCache() {
		BizCodeBean cond = new BizCodeBean();
		cond.setType(BizCodeBean.TYPE_TYPE);
		Map<String, Module> modules = new LinkedHashMap<String, Module>();
		for (BizCodeBean type : bizCodeDao.queryBizCodes(cond)) {
			if (type.getModule() == null)
				continue;
			Module module = modules.get(type.getModule());
			if (module == null) {
				module = new Module();
				modules.put(type.getModule(), module);
			}
			module.getTypes().add(type);
		}
		modulesCache = modules;
		if (logger.isDebugEnabled())
			logger.debug("字典模块已装载：" + modules.keySet());
	}

	/**
	 * 按id加载字典，并填充全路径显示名
	 * 
	 * @param dsBusinessName 不为null时，字典须属于该业务名的字典类型，否则返回null
	 * @return 找不到时返回null
	 */
	public BizCode loadBizCode(String id, String dsBusinessName) {
		if (StringUtils.isEmpty(id))
			return null;
		BizCodeBean bean = bizCodeDao.getBizCodeById(id);
		// A business-name mismatch is treated exactly like a missing row.
		if (bean == null || (dsBusinessName != null && !dsBusinessName.equals(bean.getDsBusinessName())))
			return null;
		// 逐级向上拼接字典项的显示名，到字典类型为止
		StringBuilder fullLabel = new StringBuilder(StringUtils.defaultString(bean.getLabel()));
		// The visited set guards against parent cycles: the walk stops as soon as a parent id
		// repeats.
		Set<String> visited = new HashSet<String>();
		visited.add(bean.getId());
		BizCodeBean current = bean;
		// Climbs while the current node is an item with a parent; reaching a type, a missing row
		// or a revisited id ends the walk, so type labels are never included. E.g. item Server
		// under item Hardware under a type gives "Hardware/Server".
		while (BizCodeBean.TYPE_ITEM.equals(current.getType()) && current.getParentId() != null
				&& visited.add(current.getParentId())) {
			current = bizCodeDao.getBizCodeById(current.getParentId());
			if (current == null || !BizCodeBean.TYPE_ITEM.equals(current.getType()))
				break;
			// Both inserts go at index 0, the separator first and then the label, so the label
			// ends up in front of the separator.
			fullLabel.insert(0, BizCodeFacade.FULL_LABEL_SEPARATOR).insert(0, StringUtils.defaultString(current.getLabel()));
		}
		// Set on the loaded bean, replacing whatever fullLabel the row carried.
		bean.setFullLabel(fullLabel.toString());
		return bean;
	}

	/**
	 * No business-name check; the cast holds because loadBizCode returns the DAO's own bean.
	 */
	public BizCodeBean getBizCodeById(String id) {
		return (BizCodeBean) loadBizCode(id, null);
	}

	/**
	 * 获取业务名所指字典类型下的全部字典项
	 */
	public List<BizCodeBean> getBizCodesByBizName(String dsBusinessName) {
		BizCodeBean cond = new BizCodeBean();
		cond.setDsBusinessName(dsBusinessName);
		cond.setType(BizCodeBean.TYPE_ITEM);
		return bizCodeDao.queryBizCodes(cond);
	}

	private BizCodeBean getTypeByBusinessName(String dsBusinessName) {
		BizCodeBean cond = new BizCodeBean();
		cond.setDsBusinessName(dsBusinessName);
		cond.setType(BizCodeBean.TYPE_TYPE);
		List<BizCodeBean> types = bizCodeDao.queryBizCodes(cond);
		// If several types share a business name, the first one the query returns wins.
		return types.isEmpty() ? null : types.get(0);
	}

	/**
	 * 新增字典类型；同一业务名的字典类型已经存在时，更新其显示名、编码和所属模块。
	 */
	public void insertModule(BizCodeBean type) {
		if (StringUtils.isEmpty(type.getDsBusinessName()))
			throw new IllegalArgumentException("字典类型的业务名不能为空！");
		// Forces the type marker and clears parentId, overriding the caller's values, so the bean
		// is always stored as a root type.
		type.setType(BizCodeBean.TYPE_TYPE);
		type.setParentId(null);
		BizCodeBean exists = getTypeByBusinessName(type.getDsBusinessName());
		// Upsert keyed on business name: an existing type keeps its id and takes the caller's
		// other fields, while a new one keeps a supplied id or gets a UUID.
		if (exists == null) {
			if (StringUtils.isEmpty(type.getId()))
				type.setId(UUID.getUUID());
			bizCodeDao.insertBizCode(type);
		} else {
			type.setId(exists.getId());
			bizCodeDao.updateBizCode(type);
		}
		// Rebuilding the cache after each type change keeps modulesCache in line with the table.
		refreshModulesCache();
	}

	/**
	 * 删除字典类型及其全部字典项
	 */
	public void deleteModuleByBusinessName(String dsBusinessName) {
		if (StringUtils.isEmpty(dsBusinessName))
			return;
		bizCodeDao.deleteBizCodesByBusinessName(dsBusinessName);
		refreshModulesCache();
	}

	/**
	 * 新增字典项；没有上级时挂在其字典类型下。
	 * 
	 * @throws DuplicateBizCodeException id或（业务名，编码）已经存在
	 */
	public void insertBizCode(BizCodeBean item) throws DuplicateBizCodeException {
		// Checks run in order: the type must exist, then the id must be free, then the code must
		// be unused among that type's items; only then are defaults filled in and the row
		// inserted.
		BizCodeBean type = getTypeByBusinessName(item.getDsBusinessName());
		if (type == null)
			throw new IllegalArgumentException("字典类型不存在：" + item.getDsBusinessName());
		if (StringUtils.isNotEmpty(item.getId()) && bizCodeDao.getBizCodeById(item.getId()) != null)
			throw new DuplicateBizCodeException("字典id已经存在：" + item.getId());
		if (StringUtils.isNotEmpty(item.getDsCode())) {
			BizCodeBean cond = new BizCodeBean();
			cond.setDsBusinessName(item.getDsBusinessName());
			cond.setDsCode(item.getDsCode());
			cond.setType(BizCodeBean.TYPE_ITEM);
			if (!bizCodeDao.queryBizCodes(cond).isEmpty())
				throw new DuplicateBizCodeException(String.format("字典类型%s中已经存在编码%s", item.getDsBusinessName(),
						item.getDsCode()));
		}
		if (StringUtils.isEmpty(item.getId()))
			item.setId(UUID.getUUID());
		// The parent defaults to the type's id, which makes the item first-level in
		// BizCodeFacade's tree build.
		if (StringUtils.isEmpty(item.getParentId()))
			item.setParentId(type.getId());
		item.setType(BizCodeBean.TYPE_ITEM);
		bizCodeDao.insertBizCode(item);
	}

	/**
	 * 按id修改字典项的显示名、编码，以及非空的上级
	 */
	public void updateBizCode(BizCodeBean item) {
		// No existence or duplicate checks and no cache refresh; the mapped update is applied as
		// is.
		bizCodeDao.updateBizCode(item);
	}

	/**
	 * 按id删除字典项及其全部下级
	 */
	public void deleteBizCode(BizCodeBean item) {
		if (StringUtils.isEmpty(item.getId()))
			return;
		// Breadth-first collection of the item and all its descendants before any delete; toDelete
		// also acts as the visited set, so a cycle or repeated child is taken once. E.g. A with
		// children B and C, where B has child D, gives A, B, C, D.
		List<String> toDelete = new ArrayList<String>();
		LinkedList<String> queue = new LinkedList<String>();
		queue.add(item.getId());
		while (!queue.isEmpty()) {
			String id = queue.removeFirst();
			if (toDelete.contains(id))
				continue;
			toDelete.add(id);
			BizCodeBean cond = new BizCodeBean();
			cond.setParentId(id);
			cond.setType(BizCodeBean.TYPE_ITEM);
			for (BizCodeBean child : bizCodeDao.queryBizCodes(cond))
				queue.add(child.getId());
		}
		// Deletes run parent first, one statement per id.
		for (String id : toDelete)
			bizCodeDao.deleteBizCodeById(id);
	}
}
