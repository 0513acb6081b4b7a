/*
 * Reads dictionary items for display. The full item list of one type is fetched in a single query,
 * rebuilt into a tree in memory by parent id, and flattened in preorder, with optional path
 * labels. Direct children come from a separate query. The DAO must be injected before use.
 */
package com.callaria.component.bizcode.logic;

import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.component.bizcode.dao.BizCodeDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 字典的查询。
 */
public class BizCodeFacade {
	/**
	 * 全路径显示名中各级显示名的分隔符
	 */
	public static final String FULL_LABEL_SEPARATOR = "/";

	private BizCodeDao bizCodeDao;

	public void setBizCodeDao(BizCodeDao bizCodeDao) {
		this.bizCodeDao = bizCodeDao;
	}

	/**
	 * 获取cond.dsBusinessName指定的字典类型下的全部字典项，按树的先序排列（同级按编码）；
	 * cond.fullLabel为"true"时填充各字典项的全路径显示名。
	 */
	public List<BizCodeBean> getAllChildsBizCodes(BizCodeBean cond) {
		// A null or empty business name returns an empty, modifiable list without querying.
		if (StringUtils.isEmpty(cond.getDsBusinessName()))
			return new ArrayList<BizCodeBean>();
		BizCodeBean query = new BizCodeBean();
		query.setDsBusinessName(cond.getDsBusinessName());
		query.setType(BizCodeBean.TYPE_ITEM);
		List<BizCodeBean> items = bizCodeDao.queryBizCodes(query);
		// The id set shows which parents are items of this type; any other parent id, such as the
		// type's own id or an item not returned, makes the item a root.
		Set<String> ids = new HashSet<String>();
		for (BizCodeBean item : items)
			ids.add(item.getId());
		// 上级不是本类型字典项的为第一级字典项（其上级为字典类型）
		Map<String, List<BizCodeBean>> children = new HashMap<String, List<BizCodeBean>>();
		List<BizCodeBean> roots = new ArrayList<BizCodeBean>();
		for (BizCodeBean item : items) {
			if (item.getParentId() == null || !ids.contains(item.getParentId())) {
				roots.add(item);
			} else {
				List<BizCodeBean> l = children.get(item.getParentId());
				if (l == null) {
					l = new ArrayList<BizCodeBean>();
					children.put(item.getParentId(), l);
				}
				l.add(item);
			}
		}
		List<BizCodeBean> result = new ArrayList<BizCodeBean>(items.size());
		// The same added set is shared across the whole walk, so each id is emitted only once;
		// items reachable only through a parent cycle are never reached from a root and are left
		// out.
		addInPreorder(roots, null, children, "true".equals(cond.getFullLabel()), new HashSet<String>(), result);
		return result;
	}

	/**
	 * Walks one level in list order and recurses into each item's children right after it; e.g.
	 * roots [A, B] where A has child C give A, C, B, and with labels filled C gets "A/C" from
	 * their labels.
	 */
	private void addInPreorder(List<BizCodeBean> level, String parentFullLabel,
			Map<String, List<BizCodeBean>> children, boolean fillFullLabel, Set<String> added, List<BizCodeBean> result) {
		for (BizCodeBean item : level) {
			// 有环的数据只输出一次
			if (!added.add(item.getId()))
				continue;
			if (fillFullLabel)
				item.setFullLabel(parentFullLabel == null ? item.getLabel() : parentFullLabel + FULL_LABEL_SEPARATOR
						+ item.getLabel());
			result.add(item);
			List<BizCodeBean> l = children.get(item.getId());
			if (l != null)
				addInPreorder(l, item.getFullLabel(), children, fillFullLabel, added, result);
		}
	}

	/**
	 * 获取字典类型或字典项的直接下级字典项
	 * 
	 * @param businessName 字典类型的业务名
	 * @param parentId 字典类型或上级字典项的id
	 */
	public List<BizCodeBean> getChildren(String businessName, String parentId) {
		// An empty parent id returns an immutable empty list, unlike the list a query returns.
		if (StringUtils.isEmpty(parentId))
			return Collections.emptyList();
		BizCodeBean cond = new BizCodeBean();
		cond.setDsBusinessName(businessName);
		cond.setParentId(parentId);
		cond.setType(BizCodeBean.TYPE_ITEM);
		return bizCodeDao.queryBizCodes(cond);
	}
}
