/*
 * Holds an attribute's extra key/value parameters in insertion order and converts them to and from
 * one string, with items joined by "$?$" and each key joined to its value by "$^$". The backing
 * map is created lazily by add or iterator, so a set that was never filled encodes to an empty
 * string. decode clears any existing entries before parsing.
 */
package com.callaria.cmdb.api.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 属性的扩展编辑配置参数。目前只用经过编码的字符串传递参数。
 * 
 */
public class AttributeParamSet implements Serializable, Iterable<String> {
	private static final long serialVersionUID = 1L;
	/**
	 * Both delimiters are regular expressions for String.split that escape the literal separators.
	 */
	public static final String ITEM_DELIMITER = "\\$\\?\\$";
	public static final String KEYVALUE_DELIMITER = "\\$\\^\\$";

	private static final Log logger = LogFactory.getLog(AttributeParamSet.class);

	private Map<String, String> params;

	public AttributeParamSet() {
	}

	public AttributeParamSet(String params) {
		decode(params);
	}

	/**
	 * 编码为字符串。
	 */
	public String encode() {
		if (params == null)
			return "";
		StringBuffer pstr = new StringBuffer();
		for (String key : this) {
			// 分隔符常量是正则表达式，编码时写入其匹配的原文
			if (pstr.length() > 0)
				pstr.append("$?$");
			pstr.append(key).append("$^$").append(get(key));
		}
		return pstr.toString();
	}

	/**
	 * 从字符串解码。
	 */
	public void decode(String params) {
		if (this.params != null)
			this.params.clear();
		if (params == null || params.length() == 0)
			return;
		String[] items = params.split(ITEM_DELIMITER);
		if (items == null || items.length <= 0)
			return;
		for (int i = 0; i < items.length; i++) {
			if (StringUtils.isEmpty(items[i]))
				continue;
			String[] pp = items[i].split(KEYVALUE_DELIMITER);
			// An item with no value, such as "k$^$", splits to one part and is dropped. Only the
			// first two parts are kept, so "k$^$a$^$b" stores k=a.
			if (pp == null || pp.length <= 1)
				continue;
			add(pp[0], pp[1]);
		}
	}

	public void add(String key, String value) {
		if (this.params == null)
			this.params = new LinkedHashMap<String, String>();
		this.params.put(key, value);
	}

	public String get(String key) {
		if (this.params == null)
			return null;
		return this.params.get(key);
	}

	/**
	 * Returns def when the key is absent or its value is not an integer, and logs a warning in the
	 * second case.
	 */
	public int getInteger(String key, int def) {
		String value = get(key);
		if (value == null)
			return def;

		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			logger.warn(String.format("获取数据类型整型参数失败，将使用默认值[%d]，参数[key: %s value: %s]。错误：%s", def, key, value, e));
			logger.debug("堆栈：", e);
			return def;
		}
	}

	public Iterator<String> iterator() {
		if (this.params == null)
			this.params = new LinkedHashMap<String, String>();
		return this.params.keySet().iterator();
	}

}
