/*
 * Represents one auto-fill entry: an attribute code and the value to fill in. decode reads both as
 * required string attributes of an attr element. It does not consult the template or attribute set
 * passed to it.
 */
package com.callaria.coredb.integrity.entity;

import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.coredb.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * 自动填充具体项配置
 * <p>自动填充策略中的一个条目</p>
 *
 */
public class AutoFillItem {
	public String code;
	public Object value;

	public String getCode() {
		return code;
	}

	public Object getValue() {
		return value;
	}

	public static AutoFillItem decode(Template templet, AttributeSet attrDefines, Element root) {
		AutoFillItem item = new AutoFillItem();
		
		item.code = XMLUtil.checkAttrString(root, "code");
		item.value = XMLUtil.checkAttrString(root, "value"); //todo: value各种类型是否要反序列化为对象需要验证
		
		return item;
	}
}
