/*
 * Formats and parses dates with commons-lang, returning null when formatting null and parsing
 * strictly, so text that does not fully fit a pattern raises ParseException.
 */
package com.callaria.common.util;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * 日期格式化与解析工具。
 */
public class DateUtil {
	/**
	 * 默认日期时间格式
	 */
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 日期时间文本可接受的格式：带秒或不带秒
	 */
	private static final String[] DATETIME_PATTERNS = { DEFAULT_PATTERN, "yyyy-MM-dd HH:mm" };

	/**
	 * 按默认格式"yyyy-MM-dd HH:mm:ss"格式化日期，null返回null。
	 */
	public static String format(Date date) {
		return format(date, DEFAULT_PATTERN);
	}

	/**
	 * 按指定格式格式化日期，null返回null。
	 */
	public static String format(Date date, String pattern) {
		if (date == null)
			return null;
		// DateFormatUtils formats in the JVM's default time zone.
		return DateFormatUtils.format(date, pattern);
	}

	/**
	 * 按默认格式"yyyy-MM-dd HH:mm:ss"解析日期。
	 */
	public static Date parse(String text) throws ParseException {
		return parse(text, DEFAULT_PATTERN);
	}

	/**
	 * 按指定格式严格解析日期：整串须符合格式，非法日期（如2月30日）报错。
	 */
	public static Date parse(String text, String pattern) throws ParseException {
		return DateUtils.parseDateStrictly(text, new String[] { pattern });
	}

	/**
	 * 解析日期时间文本，接受"yyyy-MM-dd HH:mm:ss"及"yyyy-MM-dd HH:mm"。
	 */
	public static Date parseDateTime(String text) throws ParseException {
		// Text with seconds fits the first pattern and text ending at minutes fits the second,
		// which leaves the seconds at 0.
		return DateUtils.parseDateStrictly(text, DATETIME_PATTERNS);
	}
}
