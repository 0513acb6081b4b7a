/*
 * Represents a node in a tree of groups, addressed by a slash-separated path built from group
 * codes. The code is taken from the hex hash of the id unless it has been set. getParent,
 * getChilds and getGroupMap each load their value lazily through CoreDBFactory's group facade when
 * it is unset and the id or path field is non-empty, and then cache it. main builds a CIGroupMap
 * with two filters, prints its XML, changes one item and prints again, and then parses that XML
 * into a second map.
 */
package com.callaria.coredb.entity;

import com.callaria.coredb.logic.CoreDBFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 模型分组
 * 
 */
public class CIGroup {

	private String id;

	private String code;

	private String path;

	/**
	 * 组名
	 */
	private String name;

	private String sortIdx;

	/**
	 * 分组映射
	 */
	private CIGroupMap groupMap;

	/**
	 * 父分组
	 */
	private CIGroup parent;

	/**
	 * 子分组
	 */
	private List<CIGroup> childs;

	public String getId() {
		return id;
	}

	/**
	 * Resetting the code makes it follow the new id, and it also discards a code that was set
	 * explicitly.
	 */
	public void setId(String id) {
		this.id = id;
		this.code = null;
	}

	/**
	 * Example: the id "a" has hashCode 97, so its code is "61". A negative hash gives eight hex
	 * digits.
	 */
	public String getCode() {
		if (this.code != null)
			return code;
		if (id != null)
			this.code = Integer.toHexString(this.id.hashCode());
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * The path is taken from the parent field directly, not from getParent, so no lookup happens
	 * here. Then, unless it already ends with this code, "/" and the code are appended: a parent
	 * path "61" and code "62" give "61/62". The result is cached in the path field.
	 */
	public String getPath() {
		if (this.path == null) {
			if (this.parent != null)
				this.path = this.parent.getPath();
			if (this.path == null && this.getCode() != null)
				this.path = this.getCode();
		}
		// 自动纠正，如果发现PATH末端不是代码，则需要加上
		if (this.path != null && this.getCode() != null)
			if (!this.path.endsWith(this.getCode())) {
				this.path = this.path + "/" + this.getCode();
			}
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * An empty or null sort index reads as "1".
	 */
	public String getSortIdx() {
		if (StringUtils.isEmpty(sortIdx))
			return "1";
		return sortIdx;
	}

	public void setSortIdx(String sortIdx) {
		this.sortIdx = sortIdx;
	}

	/**
	 * Only the first map returned for this id is kept; with no result it stays null, so the query
	 * runs again on the next call.
	 */
	public CIGroupMap getGroupMap() {
		// 延迟读取
		if (groupMap == null && StringUtils.isNotEmpty(id)) {
			List<CIGroupMap> l = CoreDBFactory.getInstance()
					.getCiGroupFacade().queryGroupMaps(id);
			groupMap = (CIGroupMap) (l == null || l.size() == 0 ? null : l
					.get(0));
		}
		return groupMap;
	}

	public void setGroupMap(CIGroupMap groupMap) {
		this.groupMap = groupMap;
	}

	/**
	 * The path field must already be set, because getPath is not called here. "61/62" loads the
	 * parent by "61", while a path with no slash, or one whose only slash comes first, leaves the
	 * parent null.
	 */
	public CIGroup getParent() {
		// 延迟读取
		if (parent == null && StringUtils.isNotEmpty(path)) {
			int pos = path.lastIndexOf('/');
			if (pos > 0) {
				parent = CoreDBFactory.getInstance().getCiGroupFacade()
						.loadByPath(path.substring(0, pos));
			}
		}
		return parent;
	}

	public void setParent(CIGroup parent) {
		this.parent = parent;
	}

	/**
	 * Children are queried by the path field; a null result is not cached, so the query repeats.
	 */
	public List<CIGroup> getChilds() {
		// 延迟读取
		if (childs == null && StringUtils.isNotEmpty(path)) {
			childs = CoreDBFactory.getInstance().getCiGroupFacade()
					.queryChilds(path);
		}
		return childs;
	}

	public void setChilds(List<CIGroup> childs) {
		this.childs = childs;
	}

	public static void main(String[] args) {
		CIGroupMap map = new CIGroupMap();
		CIGroupMap.Filter filter = new CIGroupMap.Filter();
		filter.setAnd(true);
		filter.setTargetClzCode("tgtClzCode");
		
		CIGroupMap.FilterItem item = new CIGroupMap.FilterItem();
		item.setOper("like");
		item.setTargetPropId("tgtpropid");
		item.setTargetValue("tgtValue");
		
		filter.addItem(item);
		filter.addItem(item);
		filter.addItem(item);

		map.addFilter(filter);

		filter = new CIGroupMap.Filter();
		filter.setTargetClzCode("yyyy");
		
		item = new CIGroupMap.FilterItem();
		item.setOper("=");
		item.setTargetPropId("yyyy");
		item.setTargetValue("yyyy");
		
		filter.addItem(item);

		map.addFilter(filter);

		System.out.println(map.getXml());

		item.setOper("****");

		System.out.println(map.getXml());

		CIGroupMap map2 = new CIGroupMap();
		// The XML printed above is parsed into a fresh map, and its filter count is printed.
		map2.setXml(map.getXml());

		System.out.println(map2.getFilters().size());

	}
}
