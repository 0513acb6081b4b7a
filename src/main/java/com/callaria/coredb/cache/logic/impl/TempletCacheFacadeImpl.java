/*
 * Serves the templet type tree from a TempletCache that init fills from TempletDao, so init must
 * run before any other method. The tree is read from the path keys: each '/' adds a level, a
 * parent's path followed by '/' prefixes its children's paths, and the templet coded "Object" acts
 * as the root of everything. Read methods return clones, while methods that change templets or
 * attributes reach the shared instances through the live maps from getCatchMap, so those edits
 * stay in the cache. Attribute lists are ordered by the sort string of each templet's view form.
 */
package com.callaria.coredb.cache.logic.impl;

import com.callaria.coredb.cache.entity.TempletCache;
import com.callaria.coredb.cache.logic.TempletCacheFacade;
import com.callaria.coredb.dao.TempletDao;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.entity.impl.AttributeBean;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.support.dynaform.form.bean.TempletViewConf;
import com.callaria.coredb.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TempletCacheFacadeImpl implements TempletCacheFacade {
	private TempletDao templetDao;
	private TempletCache templetCache;
	private final static transient Log logger = LogFactory
			.getLog(TempletCacheFacadeImpl.class);
	/**
	 * Puts "Object" first, then shallower paths before deeper ones, then lower sortIdx within a
	 * depth; e.g. "Net" (0 slashes) sorts before "Net/Router" (1 slash), and siblings with sortIdx
	 * 3 and 1 come out 1, 3.
	 */
	private static Comparator templetComparetor = new Comparator<Templet>() {
		public int compare(Templet t1, Templet t2) {
			if (t1 == null) {
				return -1;
			}
			if (t2 == null) {
				return 1;
			}
			if ("Object".equals(t1.getCode())) {
				return -1;
			}
			if ("Object".equals(t2.getCode())) {
				return 1;
			}
			int srcPathDepth = StringUtil.countChar(t1.getPath(), '/');
			int tgtPathDepth = StringUtil.countChar(t2.getPath(), '/');
			if (srcPathDepth == tgtPathDepth) {
				return t1.getSortIdx() - t2.getSortIdx();
			}
			return srcPathDepth - tgtPathDepth;
		}
	};

	// 配置项类型缓存
	public Templet getTempletByCode(String templetCode) {
		return templetCache.getTempletByCode(templetCode);
	}
	
	public Templet getTempletById(String templetId) {
		return templetCache.getTempletById(templetId);
	}

	public Templet getTempletByPath(String templetPath) {
		return templetCache.getTempletByPath(templetPath);
	}

	/**
	 * Builds a fresh cache, replacing any cache given through setTempletCache; each loaded
	 * templet's attributes are sorted before it is stored.
	 */
	public void init() {
		// 启动时，将所有的配置项类型对象查询出来，并加载到缓存后台Map中，以加快操作效率
		templetCache = new TempletCache();
		List<Templet> tempList = templetDao.selectTemplet(new Templet());
		for (Templet t : tempList) {
				// 对配置项类型的属性进行排序处理, 与dynaFrom的顺序一致
				sortAttributes(t);
				templetCache.addTemplet(t);
		}
	}

	public void updateTemplet(Templet templet, String oldPath, String oldCode,
			boolean templetCodeChanged) {
		// The old id key needs no removal because the put below overwrites it with the new
		// instance.
		if (templetCodeChanged) {
			// Code变化了，需要特别处理
			// 将老path, code对象从缓存中删除，但此时不要删除id老对象
			Map<String, Templet> pathMap = templetCache
					.getCatchMap("pathMap");
			pathMap.remove(oldPath);
			Map<String, Templet> codeMap = templetCache
					.getCatchMap("codeMap");
			codeMap.remove(oldCode);
		}

		// 增加新对象
		templetCache.updateTemplet(templet);

		// Example: oldPath "Net/Router" and new path "Net/Switch" turn the key "Net/Router/Cisco"
		// into "Net/Switch/Cisco"; the appended "/" keeps "Net/RouterX" from matching.
		if (templetCodeChanged) {
			// Code变化了，需要考虑子类型的变化, 在pathMap中，查找所有以老path起始的项进行path更新
			Map<String, Templet> cacheMap = templetCache
					.getCatchMap("pathMap");
			Iterator<Map.Entry<String, Templet>> it = cacheMap.entrySet()
					.iterator();
			// Moved templets are collected and put back after the loop, because adding keys while
			// iterating would break the iterator; the same instances sit in idMap and codeMap, so
			// their new paths show there too.
			List<Templet> movedList = new ArrayList<Templet>();
			while (it.hasNext()) {
				Map.Entry<String, Templet> entry = it.next();
				if (entry.getKey()
						.startsWith(oldPath + "/")) {
					Templet t = entry.getValue();
					// Only the old path prefix is replaced; the pathMap key is moved to the new path.
					t.setPath(templet.getPath()
							+ entry.getKey().substring(oldPath.length()));
					it.remove();
					movedList.add(t);
				}
			}
			for (Templet t : movedList) {
				cacheMap.put(t.getPath(), t);
			}
		}
	}

	public void addTemplet(Templet templet) {
		// 对配置项类型的属性进行排序处理, 与dynaFrom的顺序一致
		sortAttributes(templet);

		templetCache.addTemplet(templet);
	}

	public void deleteTemplet(Templet templet) {
		templetCache.deleteTemplet(templet);
	}

	/**
	 * Applies the attribute down the subtree rooted at its templet: the owner gets the attribute
	 * itself with inherit false, and each descendant gets a clone bound to that descendant with
	 * inherit true. For the "Object" templet the attribute is marked public (it must then be an
	 * AttributeBean for the cast) and every cached templet matches. The lookup returns a clone
	 * used only for its path and code; the changes go to the live pathMap values.
	 */
	public void addOrUpdateTempletAttribute(Attribute attribute) {
		if (attribute.getTempletId() == null) {
			logger.warn(String
					.format("属性的配置项类型id为空！无法更新缓存中配置库模型的属性！【属性id:%s,属性Code:%s】",
							new Object[] { attribute.getId(),
									attribute.getCode() }));
			return;
		}

		Templet templet = getTempletById(attribute
				.getTempletId());
		if (templet == null)
			logger
					.warn(String
							.format("无法为缓存中的配置项类型添加属性，根据属性的配置项id无法从缓存中查找到配置项类型！【属性id:%s,配置项类型id:%s】",
									new Object[] { attribute.getId(),
											attribute.getTempletId() }));
		else {
			String begainPath = templet.getPath();

			boolean isPublicAttr = "Object".equals(templet
					.getCode());
			if (isPublicAttr) {
				((AttributeBean) attribute).setPublicAttr(true);
			}

			Map<String, Templet> cacheMap = templetCache
					.getCatchMap("pathMap");
			Iterator<Map.Entry<String, Templet>> it = cacheMap
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Templet> entry = it.next();
				if ((isPublicAttr)
						|| (entry.getKey().equals(begainPath))
						|| (entry.getKey().startsWith(begainPath + "/"))) {
					boolean isConfigAttr = begainPath
							.equals(entry.getKey());
					if (isConfigAttr) {
						attribute.setInherit(false);
						entry.getValue().addAttribute(attribute);
					} else {
						Attribute attr = (Attribute) attribute
								.clone();
						attr.setTemplet(entry.getValue());
						attr.setInherit(true);
						entry.getValue().addAttribute(attr);
					}
				}
			}
		}
	}

	/**
	 * Unlike addOrUpdateTempletAttribute, adds only to the one templet found in the live idMap and
	 * does not reach descendants; a null or unknown id does nothing.
	 */
	public void addOrUpdateAttribute(String templetId, Attribute attr) {
		if (templetId == null) {
			return;
		}

		Map<String, Templet> cacheMap = templetCache.getCatchMap("idMap");

		Templet t = cacheMap.get(templetId);
		if (t == null) {
			return;
		}

		t.addAttribute(attr);
	}

	/**
	 * Removes by attribute code from the owner and every descendant; setting begainPath to "" for
	 * "Object" makes the first test true for every entry, so the attribute leaves all templets.
	 */
	public void deleteTempletAttribute(Attribute attribute) {
		if (attribute.getTempletId() == null) {
			logger.warn(String
					.format("属性的配置项类型id为空！无法更新缓存中配置库模型的属性！【属性id:%s,属性Code:%s】",
							new Object[] { attribute.getId(),
									attribute.getCode() }));
			return;
		}

		Templet templet = getTempletById(attribute.getTempletId());
		if (templet == null)
			logger
					.warn(String
							.format("无法为缓存中的配置项类型添加属性，根据属性的配置项id无法从缓存中查找到配置项类型！【属性id:%s,配置项类型id:%s】",
									new Object[] { attribute.getId(),
											attribute.getTempletId() }));
		else {
			String begainPath = templet.getPath();
			if ("Object".equals(templet.getCode())) {
				begainPath = "";
			}

			Map<String, Templet> cacheMap = templetCache
					.getCatchMap("pathMap");
			Iterator<Map.Entry<String, Templet>> it = cacheMap
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Templet> entry = it.next();
				if (begainPath.length() == 0 || entry.getKey().equals(begainPath)
						|| entry.getKey().startsWith(begainPath + "/")) {
					entry.getValue().removeAttribute(
							attribute.getCode());
				}
			}
		}
	}

	/**
	 * A cache lookup is needed when any of id, code or path is blank; a null templet stands for
	 * the "Object" root.
	 */
	public Templet getChildrenAsHierarchy(Templet templet) {
		boolean checkTemplet = false;
		if (templet != null) {
			if ((StringUtil.isNullOrBlank(templet.getId()))
					|| (StringUtil.isNullOrBlank(templet.getCode()))
					|| (StringUtil.isNullOrBlank(templet.getPath()))) {
				checkTemplet = true;
			}
		}
		return getTempleChildrenAsHierarchy(templet, checkTemplet);
	}

	/**
	 * Returns null when the given templet cannot be resolved. Each child is passed back through
	 * getChildrenAsHierarchy, and because childList holds those same child objects, the children
	 * set on them form the tree. The result is built from clones, not the cached instances.
	 */
	private Templet getTempleChildrenAsHierarchy(Templet templet,
			boolean checkTemplet) {
		if (templet == null) {
			templet = getTempletByCode("Object");
		}
		if ((checkTemplet) && (templet != null)) {
			Templet cachedTemplet = getTempletFromCache(templet);
			if (cachedTemplet == null) {
				logger
						.warn(String
								.format(
										"无效的配置项类型！【id：%s，code：%s，path：%s】",
										new Object[] { templet.getId(),
												templet.getCode(),
												templet.getPath() }));
				return cachedTemplet;
			}
			templet = cachedTemplet;
		}
		List<Templet> childList = getChildren(templet);
		if (!childList.isEmpty()) {
			Iterator<Templet> it = childList.iterator();
			Templet t = null;
			while (it.hasNext()) {
				t = it.next();
				getChildrenAsHierarchy(t);
			}
		}
		templet.setChildren(childList);
		return templet;
	}

	public List<Templet> getChildren(Templet templet) {
		return getChilds(templet, false);
	}

	public List<Templet> getAllChildren(Templet templet) {
		return getChilds(templet, true);
	}

	/**
	 * With offSpring false, only paths exactly one level deeper that start with parentPath match;
	 * e.g. parent "Net/Router" gives depth 2 and prefix "Net/Router/", so "Net/Router/Cisco"
	 * matches and "Net/Router/Cisco/X" does not. A null templet gives prefix "" and depth 0, that
	 * is every top-level path, or every cached templet when offSpring is true. A templet with a
	 * blank path is first resolved by id, then by code.
	 */
	private List<Templet> getChilds(Templet templet, boolean offSpring) {
		boolean getAllRootsAndObj = false;
		List childList = new ArrayList();
		Map<String, Templet> map = this.templetCache.getCatchMap("pathMap");

		if (templet == null) {
			getAllRootsAndObj = true;
		} else {
			String parentPath = templet.getPath();
			if (StringUtil.isNullOrBlank(parentPath))
				if (!StringUtil.isNullOrBlank(templet.getId())) {
					templet = this.templetCache.getTempletById(templet
							.getId());
				} else if (!StringUtil.isNullOrBlank(templet.getCode())) {
					templet = this.templetCache.getTempletByCode(templet
							.getCode());
				}
			if (templet == null) {
				logger.warn("无效的配置项类型！");
				return Collections.emptyList();
			}
		}

		String parentPath = "";
		int childPathDepth = 0;

		if (!getAllRootsAndObj) {
			childPathDepth = StringUtil.countChar(templet.getPath(), '/') + 1;
			parentPath = templet.getPath() + '/';
		}

		Iterator pathIterator = map.keySet().iterator();
		while (pathIterator.hasNext()) {
			String tempPath = (String) pathIterator.next();
			if (offSpring || StringUtil.countChar(tempPath, '/') == childPathDepth) {
				if ((tempPath != null) && (tempPath.startsWith(parentPath))) {
					Templet t = this.templetCache.getTempletByPath(tempPath);
					if (t != null)
						childList.add(t);
				}
			}
		}

		Collections.sort(childList, templetComparetor);
		return childList;
	}

	public List<Templet> getRootTemplets() {
		return getRootTemples(true);
	}

	/**
	 * "Object" is added by code up front and its path key skipped so it appears once; other roots
	 * are paths without '/', and the comparator then moves "Object" to the front.
	 */
	private List<Templet> getRootTemples(boolean containObject) {
		Map<String, Templet> templetMap = this.templetCache
				.getCatchMap("pathMap");
		Iterator pathIterator = templetMap.keySet().iterator();
		List<Templet> rootTemplet = new ArrayList<Templet>();
		if (containObject) {
			rootTemplet.add(templetCache.getTempletByCode("Object"));
		}
		while (pathIterator.hasNext()) {
			String path = (String) pathIterator.next();
			if ("Object".equals(path))
				continue;
			if (!path.contains("/")) {
				rootTemplet.add(templetCache.getTempletByPath(path));
			}
		}
		Collections.sort(rootTemplet, templetComparetor);
		return rootTemplet;
	}

	/**
	 * A null or unresolvable templet yields the "Object" templet, as do a top-level templet (code
	 * equals path, ignoring case) and "Object" itself. Otherwise the last path segment is dropped:
	 * "Net/Router/Cisco" gives the templet at "Net/Router".
	 */
	public Templet getParentTemplet(Templet templet) {
		if (templet == null)
			return getObjectTemplet();
		Templet parent = null;
		if (StringUtil.isNullOrBlank(templet.getPath())) {
			templet = getTempletFromCache(templet);
		}
		if (templet == null) {
			return getObjectTemplet();
		}
		if ((StringUtil.isNullOrBlank(templet.getCode()))
				|| (StringUtil.isNullOrBlank(templet.getPath()))) {
			logger
					.warn(String
							.format(
									"发现不完整的配置项类型！【紫玉昂类型id：%s，配置项类型code：%s，配置项类型path：%s】",
									new Object[] { templet.getId(),
											templet.getCode(),
											templet.getPath() }));
		}
		if ((templet.getCode().equalsIgnoreCase(templet.getPath()))
				|| ("Object".equalsIgnoreCase(templet.getCode()))) {
			return getObjectTemplet();
		}
		String parentPath = templet.getPath().substring(0,
				templet.getPath().lastIndexOf('/'));
		return this.templetCache.getTempletByPath(parentPath);
	}

	/**
	 * Resolves by the first non-blank of id, code and path, in that order; the result is a clone.
	 */
	private Templet getTempletFromCache(Templet templet) {
		if (templet == null)
			return null;
		if (!StringUtil.isNullOrBlank(templet.getId())) {
			return templetCache.getTempletById(templet.getId());
		}
		if (!StringUtil.isNullOrBlank(templet.getCode())) {
			return templetCache.getTempletByCode(templet.getCode());
		}
		if (!StringUtil.isNullOrBlank(templet.getPath())) {
			return templetCache.getTempletByPath(templet.getPath());
		}
		return null;
	}

	/**
	 * Null selects every cached templet, sorted by the comparator; otherwise a list of at most
	 * one, matched as getTempletFromCache does.
	 */
	public List<Templet> selectTemplet(Templet templet) {
		if (templet == null) {
			return getAllChildren(null);
		}
		List<Templet> tempList = new ArrayList<Templet>();
		Templet t = getTempletFromCache(templet);
		if (t != null) {
			tempList.add(t);
		}
		return tempList;
	}

	private Templet getObjectTemplet() {
		return templetCache.getTempletByCode("Object");
	}

	public void setTempletCache(TempletCache templetCache) {
		this.templetCache = templetCache;
	}

	public void setTempletDao(TempletDao templetDao) {
		this.templetDao = templetDao;
	}

	// 对配置项类型的属性进行排序处理, 与dynaFrom的顺序一致
	private void sortAttributes(Templet t) {
		// Sorts the list from getAttributes() in place: codes listed in the view form's global
		// sort string come first in that order, and unlisted ones follow. Collections.sort is
		// stable, so unlisted attributes keep their relative order. Example with order
		// "name/ipAddr": [ipAddr, x, name] becomes [name, ipAddr, x]. A missing view form leaves
		// the list as it was.
		if ((t == null) || (t.getAttributes() == null)
				|| (t.getAttributes().isEmpty())) {
			return;
		}
		// 对配置项类型的属性进行排序处理, 与dynaFrom的顺序一致
		List<Attribute> attrList = t.getAttributes();

		TempletViewConf viewform = CoreDBFactory.getInstance()
				.getTempletViewConfFacade().loadExcludeForm(t.getId());
		if (viewform == null) {
			logger.warn(t + "没有配置录入展现表单！");
			return;
		}

		// Attribute codes are matched against whole entries of this '/'-separated list.
		final List<String> order = viewform.getGlobalSortAttr() == null ? new ArrayList<String>()
				: Arrays.asList(viewform.getGlobalSortAttr().split("/"));

		Collections.sort(attrList, new Comparator<Attribute>() {
			public int compare(Attribute o1, Attribute o2) {
				if (o1 == null) {
					return -1;
				}
				if (o2 == null) {
					return 1;
				}

				int o1Index = order.indexOf(o1.getCode());
				int o2Index = order.indexOf(o2.getCode());
				if (o1Index < 0 && o2Index < 0)
					return 0;
				if (o1Index < 0)
					return 1;
				if (o2Index < 0)
					return -1;

				return o1Index - o2Index;
			}
		});
	}

	/**
	 * Uses the live idMap entry, so the cached templet's own list is sorted; an unknown id gives
	 * null, which sortAttributes ignores.
	 */
	public void reSortAttribute(String templetID) {
		Map<String, Templet> idMap = templetCache
				.getCatchMap("idMap");
		Templet t = idMap.get(templetID);
		sortAttributes(t);
	}

	/**
	 * Standalone demo of an ordering comparator; here indexOf searches the whole order string, so
	 * it ranks by character position in that string, not by list entry. With "department" at
	 * position 0 and "ciStatus" absent, it prints department and then ciStatus.
	 */
	public static void main(String[] args) {
		final String order = "department/fwOSName/snmpSupport/usedSlotNum/maintenContract/vender/maintenBeginTime/maintenCompany/model/owner/maintenEndTime/purpose/code/telnum/brand/location/maintenContact/dimensions/runningConfig/portNum/readonlyCommunity/slotNum/devNetLev/name/readwriteCommunity/ipAddr/bizsystem";
		List<Attribute> attrList = new ArrayList();
		attrList.add(new AttributeBean("id1", "department"));
		attrList.add(new AttributeBean("id6", "ciStatus"));
		Collections.sort(attrList, new Comparator<Attribute>() {
			public int compare(Attribute o1, Attribute o2) {
				if (o1 == null) {
					return -1;
				}
				if (o2 == null) {
					return 1;
				}

				int o1Index = order.indexOf(o1.getCode());
				if (o1Index < 0)
					return 1;
				int o2Index = order.indexOf(o2.getCode());
				if (o2Index < 0) {
					return -1;
				}
				return o1Index - o2Index;
			}
		});
		for (Attribute attr : attrList)
			System.out.println(attr.getCode());
	}
}
