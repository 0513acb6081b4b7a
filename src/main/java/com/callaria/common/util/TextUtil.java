/*
 * String helpers: splitting on a literal delimiter without empty items, single-pass placeholder
 * substitution through a callback, and multi-string replacement handed to commons-lang.
 */
package com.callaria.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 文本处理工具。
 */
public class TextUtil {
	/**
	 * 占位符处理器，返回占位符应替换成的文本。
	 */
	public interface HolderHandler {
		/**
		 * @param holder
		 *            前后缀之间的占位符名，如"${name}"中的"name"
		 * @return 替换文本
		 */
		String dealHolder(String holder);
	}

	/**
	 * 按字面分隔符（非正则）拆分文本，相邻分隔符视为一个，不产生空项；null返回null。
	 * 如split("a+b++c", "+")得到{"a","b","c"}。
	 */
	public static String[] split(String text, String delimiter) {
		String[] items = StringUtils.splitByWholeSeparator(text, delimiter);
		if (items == null)
			return null;
		// splitByWholeSeparator leaves an empty last item when text ends with the delimiter
		List<String> result = new ArrayList<String>(items.length);
		// Only non-empty items are kept, so no empty string ever appears in the returned array.
		for (String item : items) {
			if (item.length() > 0)
				result.add(item);
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * 把text中每个"prefix占位符suffix"替换为handler对该占位符的处理结果（null按空串）。
	 * 替换结果不再扫描；无后缀的前缀及其后文本原样保留；text为null时返回null。
	 */
	public static String replaceHolder(String text, String prefix, String suffix, HolderHandler handler) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		int pos = 0;
		// Each pass finds the next prefix from pos, then the first suffix after it; the literal
		// text between pos and the prefix is copied, and the placeholder is replaced.
		while (true) {
			int start = text.indexOf(prefix, pos);
			if (start < 0)
				break;
			// The suffix search starts after the prefix, so a suffix that overlaps the prefix is
			// not matched; with no suffix the loop stops, and the tail, prefix included, is copied
			// unchanged.
			int end = text.indexOf(suffix, start + prefix.length());
			if (end < 0)
				break;
			sb.append(text, pos, start);
			String value = handler.dealHolder(text.substring(start + prefix.length(), end));
			if (value != null)
				sb.append(value);
			// Resuming after the suffix means replaced values are never rescanned. Example:
			// "a${x}b" with prefix "${" and suffix "}" gives start 1, end 4, holder "x" and pos 5,
			// and then the tail "b" is appended.
			pos = end + suffix.length();
		}
		sb.append(text, pos, text.length());
		return sb.toString();
	}

	/**
	 * 一次性把olds中的各串替换为news中对应的串（替换结果不再参与替换）。
	 */
	public static String replaceMuch(String text, String[] olds, String[] news) {
		return StringUtils.replaceEach(text, olds, news);
	}
}
