/*
 * Reads named entries from a string map and converts them to String, int, boolean or Date. The
 * check methods throw IllegalArgumentException naming the parameter when the key is absent or an
 * int or date value cannot be parsed. The get methods return a caller-supplied default when the
 * key is absent. getInteger also returns that default, after logging a warning, when the value is
 * not a valid int.
 */
package com.callaria.cmdb.api.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringMapParams {
	private static final Log logger = LogFactory.getLog(StringMapParams.class);
	/**
	 * SimpleDateFormat keeps mutable parse state, so this one shared instance is only used while
	 * locked in checkDate.
	 */
	private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static String checkString(Map<String, String> map, String name) {
		String v = map.get(name);
		// A key mapped to null counts as absent, because Map.get returns null in both cases.
		if(v == null)
			throw new IllegalArgumentException(String.format("必需的参数[%s]未提供", name));
		return v;
	}

	public static Date checkDate(Map<String, String> map, String name) {
		String v = checkString(map, name);
		try {
			synchronized (DATETIME_FORMAT) {
				// DateFormat.parse(String) may stop before the end of the text, so trailing
				// characters after a matching prefix do not cause an error.
				return DATETIME_FORMAT.parse(v);
			}
		} catch (ParseException e) {
			throw new IllegalArgumentException(String.format("必需的参数[%s]未按正确的日期格式[yyyy-MM-dd HH:mm:ss]提供", name), e);
		}
	}
	
	public static boolean getBoolean(Map<String, String> map, String name, boolean deftValue) {
		String v = getString(map, name);
		if(v == null)
			return deftValue;
		try {
			// parseBoolean returns true only for "true" in any letter case; a value such as "yes"
			// gives false, not the default.
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			logger.warn(String.format("读取配置项[%s]布尔型失败，值[%s]，将使用默认值[%b]。错误：%s", name, v, deftValue, e));
			logger.debug("堆栈：", e);
			return deftValue;
		}
	}

	public static String getString(Map<String, String> map, String name) {
		Object v = map.get(name);
		return v == null? null : v.toString();
	}

	public static String getString(Map<String, String> map, String name, String deftValue) {
		Object v = map.get(name);
		return v == null? deftValue : v.toString();
	}

	public static int checkInteger(Map<String, String> map, String name) {
		try {
			// A missing key raises checkString's own exception, which passes through because it is
			// not a NumberFormatException. Text such as "12a", or a number beyond int range such
			// as "3000000000", is wrapped with the format message instead.
			return Integer.parseInt(checkString(map, name));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(String.format("必需的参数[%s]未按正确的数字格式提供", name), e);
		}
	}

	public static boolean checkBoolean(Map<String, String> map, String name) {
		try {
			// Only a missing key fails here; any present value other than "true" (in any case)
			// yields false.
			return Boolean.parseBoolean(checkString(map, name));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(String.format("必需的参数[%s]未按正确的数字格式提供", name), e);
		}
	}

	public static int getInteger(Map<String, String> map, String name, int deftValue) {
		String v = getString(map, name);
		if(v == null)
			return deftValue;
		try {
			// For "abc", the warning records the name, the value and the default, the stack trace
			// goes to debug level, and the default is returned.
			return Integer.parseInt(v);
		} catch (Exception e) {
			logger.warn(String.format("读取配置项[%s]数值型失败，值[%s]，将使用默认值[%s]。错误：%s", name, v, deftValue, e));
			logger.debug("堆栈：", e);
			return deftValue;
		}
	}
	
	
}
