/*
 * Thin wrappers over commons-lang StringUtils for blank checks and for counting one character.
 */
package com.callaria.coredb.util;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串工具。
 */
public class StringUtil {
	/**
	 * null、空串或只含空白时返回true。
	 */
	public static boolean isNullOrBlank(String str) {
		return StringUtils.isBlank(str);
	}

	/**
	 * 同isNullOrBlank。
	 */
	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}

	/**
	 * 统计字符c在str中出现的次数，str为null时返回0。
	 */
	public static int countChar(String str, char c) {
		// countMatches returns 0 for null or empty str; for example countChar("a,b,c", ',') is 2.
		return StringUtils.countMatches(str, String.valueOf(c));
	}
}
