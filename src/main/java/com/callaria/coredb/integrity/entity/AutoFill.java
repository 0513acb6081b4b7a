/*
 * Holds the auto-fill settings for one source system. It is parsed from an autofill element and
 * keeps the srcsys pattern plus a list of attribute code/value items. matchSource compares a
 * caller's source against the pattern through Util.matchString. get, contains and add find items
 * by code, ignoring case.
 */
package com.callaria.coredb.integrity.entity;

import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.integrity.Util;
import com.callaria.coredb.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 自动填充信息
 * <p>自动填充策略</p>
 *
 */
public class AutoFill {
	/** 来源系统 */
	private String source;
	/** 填写项列表 */
	private List<AutoFillItem> items = new ArrayList<AutoFillItem>();

	public String getSource() {
		return source;
	}

	public AutoFillItem[] getItems() {
		// Returns a new array, so callers cannot change the internal list through it.
		return items.toArray(new AutoFillItem[0]);
	}

	/**
	 * [start of parsing example]
	 * <capture>
	 * <autofill srcsys="*">
	 * <attr code="ATTR_1" value="1000" />
	 * </autofill>
	 * <autofill srcsys="BAC">
	 * <attr code="ATTR_2" value="2000" />
	 * </autofill>
	 * </capture> 
	 * [end of parsing example]
	 */
	public static AutoFill decode(CMDBModelService modelService, Template templet, Element root) {
		AutoFill autofill = new AutoFill();
		
		autofill.source = XMLUtil.checkAttrString(root, "srcsys");
		// The attribute definitions are loaded once and passed to each item's decode.
		AttributeSet attrDefines = new AttributeSet(modelService.getAttributeByTemplateId(templet.getId()));
		
		// decode appends items without add's replacement check. Duplicate codes in the XML are
		// therefore kept, and get returns the first one.
		for (Element element : XMLUtil.getElements(root, "attr"))
			autofill.items.add(AutoFillItem.decode(templet, attrDefines, element));
		
		return autofill;
	}
	
	public boolean matchSource(String source) {
		return Util.matchString(this.source, source);
	}

	public boolean contains(String attrCode) {
		return get(attrCode) != null;
	}
	
	public AutoFillItem get(String attrCode) {
		for (AutoFillItem item : items)
			if (item.getCode().equalsIgnoreCase(attrCode))
				return item;
		return null;
	}

	/**
	 * 添加自动填充配置，当该配置项已经存在时会进行更新
	 * @param newItem 待添加配置
	 */
	public void add(AutoFillItem newItem) {
		// Replacing an item removes the old entry and appends the new one, so the updated item
		// moves to the end of the list.
		AutoFillItem item = get(newItem.getCode());
		if (item != null)
			items.remove(item);
		items.add(newItem);
	}
}
