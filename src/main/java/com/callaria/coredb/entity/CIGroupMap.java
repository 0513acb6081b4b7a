/*
 * Maps configuration items into a group through a list of Filter objects, each with a target class
 * code, an and/or flag and FilterItem property tests, plus column lists for the default view and
 * query. The configuration round-trips through XML: getXml builds it with dom4j and caches it in
 * xml, and setXml parses one back. Filters and items hold a back-reference to their owning map, so
 * their setters null that shared cache and the next getXml rebuilds it. The base class code is
 * either set, parsed from the XML, or looked up lazily through the CI group facade from the
 * filters' target class codes.
 */
package com.callaria.coredb.entity;

import com.callaria.coredb.logic.CoreDBFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * CI组映射，用于根据属性值将CI映射到组，同时配置默认查询及视图的字段
 * 
 */
public class CIGroupMap {
	private static final transient Log logger = LogFactory
			.getLog(CoreDBFactory.class);

	private String id;
	private String ciGroupId;
	private List<Filter> filters;
	/**
	 * Cached XML; null means stale, and getXml rebuilds it.
	 */
	private String xml;
	private String[] viewCols;
	private String[] queryCols;
	/**
	 * Kept until a filter change nulls it; only then does getBaseClzCode query the facade.
	 */
	private String baseClzCode = "Object";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCiGroupId() {
		return ciGroupId;
	}

	public void setCiGroupId(String ciGroupId) {
		this.ciGroupId = ciGroupId;
	}

	public String[] getViewCols() {
		return viewCols;
	}

	public void setViewCols(String[] viewCols) {
		this.viewCols = viewCols;
		this.xml = null;
	}

	public String[] getQueryCols() {
		return queryCols;
	}

	public void setQueryCols(String[] queryCols) {
		this.queryCols = queryCols;
		this.xml = null;
	}

	public String getBaseClzCode() {
		// Queries only when no code is held and filters exist: filters targeting A then B send
		// ["A","B"], and the answer is cached until the next filter change.
		if (StringUtils.isEmpty(baseClzCode)
				&& filters != null && filters.size() > 0) {
			String[] codes = new String[filters.size()];
			int idx = 0;
			for (Filter f : filters) {
				codes[idx++] = f.getTargetClzCode();
			}
			baseClzCode = CoreDBFactory.getInstance().getCiGroupFacade().queryBaseClzCode(codes);
		}
		return baseClzCode;
	}

	public void setBaseClzCode(String clzCode) {
		this.baseClzCode = clzCode;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	/**
	 * Replaces the list as given, without linking its filters back to this map as addFilter does.
	 */
	public void resetFilters(List<Filter> filters) {
		this.filters = filters;
		this.xml = null;
		this.baseClzCode = null;
	}

	/**
	 * Appends to existing filters rather than replacing them; a null list changes nothing.
	 */
	public void setFilters(List<Filter> filters) {
		if (filters == null)
			return;
		for (Filter f : filters)
			addFilter(f);
		this.xml = null;
		this.baseClzCode = null;
	}

	public void addFilter(Filter filter) {
		if (filters == null)
			filters = new ArrayList<Filter>();
		if (filter != null) {
			filters.add(filter);
			filter.setGroupMap(this);
			this.xml = null;
			this.baseClzCode = null;
		}
	}

	public String getXml() {
		// With no filter list the result is null. Shape: <filters viewCols="a,b"
		// baseClzCode="X"><filter and="1" targetClzCode="T"><item targetPropId="p" targetValue="v"
		// oper="="/></filter></filters>.
		if (this.xml == null && this.filters != null) {
			Document doc = DocumentHelper.createDocument();
			doc.setXMLEncoding("utf-8");
			Element root = doc.addElement("filters");
			if (viewCols != null)
				root.addAttribute("viewCols", StringUtils.join(viewCols, ","));
			if (queryCols != null)
				root.addAttribute("queryCols", StringUtils.join(queryCols, ","));
			root.addAttribute("baseClzCode", this.getBaseClzCode());
			for (Filter f : filters)
				f.toXml(root);
			this.xml = doc.asXML();
		}
		return this.xml;
	}

	/**
	 * Empties the current list in place, so a caller still holding it from getFilters sees it
	 * emptied.
	 */
	private void clear() {
		if (filters != null)
			filters.clear();
		queryCols = null;
		viewCols = null;
		baseClzCode = null;
	}

	public void reCalculatXml() {
		this.xml = null;
	}
	
	public void setXml(String xml) {
		this.xml = xml;
		// Old fields are wiped first; on a parse error they stay wiped and a RuntimeException
		// carrying the parser message is thrown.
		clear();
		if (xml == null)
			return;
		try {
			Document doc = DocumentHelper.parseText(xml);
			Element root = doc.getRootElement();
			String attrVal = null;
			if ((attrVal = root.attributeValue("viewCols")) != null)
				setViewCols(attrVal.split(","));
			if ((attrVal = root.attributeValue("queryCols")) != null)
				setQueryCols(attrVal.split(","));
			this.baseClzCode = root.attributeValue("baseClzCode");
			// Every child element of the root is parsed as a filter.
			List<Element> filters = root.elements();
			this.filters = new ArrayList<Filter>(filters.size());
			for (Element e : filters) {
				Filter f = new Filter().fromXml(e);
				// Filter.fromXml leaves its items unlinked; setGroupMap links them to this map.
				f.setGroupMap(this);
				this.filters.add(f);
			}
		} catch (DocumentException e) {
			if (logger.isDebugEnabled())
				logger.debug(e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * 简单筛选器，包含属性掩码了逻辑运算符号
	 * 
	 */
	public static class Filter {
		private CIGroupMap groupMap;
		private String targetClzCode;
		private boolean and;
		private List<FilterItem> items;

		/**
		 * Pushes the map down to the current items so their setters clear the same cache.
		 */
		private void setGroupMap(CIGroupMap groupMap) {
			this.groupMap = groupMap;
			if (items != null) {
				for (FilterItem item : items)
					item.setGroupMap(groupMap);
			}
		}

		public boolean isAnd() {
			return and;
		}

		public void setAnd(boolean and) {
			this.and = and;
			if (this.groupMap != null)
                this.groupMap.xml = null;
		}

		public List<FilterItem> getItems() {
			return items;
		}

		public void setItems(List<FilterItem> items) {
			if (items == null)
				return;
			for (FilterItem fi : items)
				addItem(fi);
		}

		/**
		 * Replaces the list, unlike setItems, which appends; it then relinks the items and drops
		 * the cached XML.
		 */
		public void resetItems(List<FilterItem> items) {
			if (items.size() == 0)
				this.items = null;
			this.items = items;
			setGroupMap(this.groupMap);
			if (this.groupMap != null)
				this.groupMap.xml = null;
		}

		public void addItem(FilterItem item) {
			if (item == null)
				return;
			if (items == null)
				items = new ArrayList<FilterItem>();
			items.add(item);
			item.setGroupMap(groupMap);
			if (this.groupMap != null)
				this.groupMap.xml = null;
		}

		public String getTargetClzCode() {
			return targetClzCode;
		}

		public void setTargetClzCode(String targetClzCode) {
			this.targetClzCode = targetClzCode;
			if (this.groupMap != null)
				this.groupMap.xml = null;
		}

		protected void toXml(Element e) {
			e = e.addElement("filter");
			// Written as "1" or "0"; fromXml reads only "1" as true.
			e.addAttribute("and", and ? "1" : "0");
			e.addAttribute("targetClzCode", targetClzCode);
			if (items == null)
				return;
			for (FilterItem item : items) {
				item.toXml(e);
			}
		}

		protected Filter fromXml(Element e) {
			// Given a parent element, its first filter child is used instead.
			if (!"filter".equals(e.getName()))
				e = e.element("filter");
			this.and = "1".equals(e.attributeValue("and"));
			this.targetClzCode = e.attributeValue("targetClzCode");
			List<Element> es = e.elements();
			this.items = new ArrayList<FilterItem>(es.size());
			for (Element ele : es) {
				items.add(new FilterItem().fromXml(ele));
			}
			return this;
		}
	}

	/**
	 * 简单筛选项
	 * 
	 */
	public static class FilterItem {
		private CIGroupMap groupMap;

		private void setGroupMap(CIGroupMap groupMap) {
			this.groupMap = groupMap;
		}

		private String targetPropId;
		private String targetValue;
		private String oper = "=";

		public String getTargetPropId() {
			return targetPropId;
		}

		public void setTargetPropId(String targetId) {
			this.targetPropId = targetId;
			if (this.groupMap != null)
				this.groupMap.xml = null;
		}

		public String getTargetValue() {
			return targetValue;
		}

		public void setTargetValue(String targetValue) {
			this.targetValue = targetValue;
			if (this.groupMap != null)
				this.groupMap.xml = null;
		}

		public String getOper() {
			return oper;
		}

		public void setOper(String oper) {
			// Null falls back to "="; otherwise surrounding spaces are trimmed, so " like "
			// becomes "like".
			this.oper = oper == null ? "=" : oper.trim();
			if (this.groupMap != null)
				this.groupMap.xml = null;
		}

		protected void toXml(Element e) {
			e = e.addElement("item");
			e.addAttribute("targetPropId", targetPropId);
			e.addAttribute("targetValue", targetValue);
			e.addAttribute("oper", oper);
		}

		protected FilterItem fromXml(Element e) {
			if (!"item".equals(e.getName()))
				e = e.element("item");
			this.targetPropId = e.attributeValue("targetPropId");
			this.targetValue = e.attributeValue("targetValue");
			// Unlike setOper, there is no trim and no default here: a missing attribute leaves
			// oper null.
			this.oper = e.attributeValue("oper");
			return this;
		}
	}
}
