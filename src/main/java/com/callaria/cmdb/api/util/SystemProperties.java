/*
 * Applies the same conversions and failure rules as the map-based helper, but reads JVM system
 * properties through System.getProperty. Required lookups throw IllegalArgumentException naming
 * the property. Optional lookups fall back to a default, and getInteger also falls back, with a
 * warning, on a malformed number.
 */
package com.callaria.cmdb.api.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemProperties {
	private static final Log logger = LogFactory.getLog(SystemProperties.class);
	/**
	 * This formatter is shared by all callers and holds parse state, so checkDate locks on it for
	 * each parse.
	 */
	private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static String checkString(String name) {
		String v = System.getProperty(name);
		if(v == null)
			throw new IllegalArgumentException(String.format("必需的参数[%s]未提供", name));
		return v;
	}

	public static Date checkDate(String name) {
		String v = checkString(name);
		try {
			synchronized (DATETIME_FORMAT) {
				// The pattern requires date and time separated by a space; a date with no time
				// part fails and is rethrown as IllegalArgumentException.
				return DATETIME_FORMAT.parse(v);
			}
		} catch (ParseException e) {
			throw new IllegalArgumentException(String.format("必需的参数[%s]未按正确的日期格式[yyyy-MM-dd HH:mm:ss]提供", name), e);
		}
	}
	
	public static boolean getBoolean(String name, boolean deftValue) {
		String v = getString(name);
		if(v == null)
			return deftValue;
		try {
			// A property set to "1" or "on" yields false, because only "true" (ignoring case)
			// parses as true.
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			logger.warn(String.format("读取配置项[%s]布尔型失败，值[%s]，将使用默认值[%b]。错误：%s", name, v, deftValue, e));
			logger.debug("堆栈：", e);
			return deftValue;
		}
	}

	public static String getString(String name) {
		Object v = System.getProperty(name);
		return v == null? null : v.toString();
	}

	public static String getString(String name, String deftValue) {
		Object v = System.getProperty(name);
		return v == null? deftValue : v.toString();
	}

	public static int checkInteger(String name) {
		try {
			// If the property is unset, checkString's exception propagates unchanged; only a
			// present but non-numeric or out-of-range value gets the format message.
			return Integer.parseInt(checkString(name));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(String.format("必需的参数[%s]未按正确的数字格式提供", name), e);
		}
	}

	public static boolean checkBoolean(String name) {
		try {
			// The result depends only on presence and on whether the text equals "true" ignoring
			// case.
			return Boolean.parseBoolean(checkString(name));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(String.format("必需的参数[%s]未按正确的数字格式提供", name), e);
		}
	}

	public static int getInteger(String name, int deftValue) {
		String v = getString(name);
		if(v == null)
			return deftValue;
		try {
			// Leading or trailing spaces, as in "-Dx= 5", make parseInt fail, so the default is
			// used.
			return Integer.parseInt(v);
		} catch (Exception e) {
			logger.warn(String.format("读取配置项[%s]数值型失败，值[%s]，将使用默认值[%s]。错误：%s", name, v, deftValue, e));
			logger.debug("堆栈：", e);
			return deftValue;
		}
	}
}
