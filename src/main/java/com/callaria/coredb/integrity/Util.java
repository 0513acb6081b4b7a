/*
 * Static helpers for decoding rule definitions. Comma-separated strings are split and trimmed, and
 * can also be resolved to attribute codes, performance indicator group ids or state indicator ids.
 * There are null-tolerant membership, emptiness and sorted-union helpers for string and int
 * arrays, plus a whole-string regex matcher.
 */
package com.callaria.coredb.integrity;

import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.pmdb.api.error.ObjectNotFoundException;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	/**
	 * Null or empty input gives an empty array; "a, b" gives ["a", "b"]. Trailing empty items are
	 * dropped by String.split, but an inner ",," keeps an empty item.
	 */
	public static String[] decodeArray(String attrs) {
		if (attrs == null || attrs.length() == 0) {
			return new String[0];
		} else {
			String[] items = attrs.split(",");
			for (int i = 0; i < items.length; i++)
				items[i] = items[i].trim();
			return items;
		}
	}

	public static String[] decodeAttrs(Template templet, AttributeSet attrDefines, String attrs) {
		if (attrs == null || attrs.length() == 0) {
			return new String[0];
		} else {
			String[] items = attrs.split(",");
			String[] result = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				String item = items[i].trim();
				// Each trimmed name is replaced by the code that the attribute definition set
				// returns for it under this templet, so the result uses the definitions' codes.
				result[i] = attrDefines.checkByCode(templet.getCode(), item).getCode();
			}
			return result;
		}
	}

	/**
	 * Comparison ignores case, so "IP" is found in ["ip"]; a null array contains nothing.
	 */
	public static boolean isContains(String[] items, String item) {
		if (items == null)
			return false;
		for (String t : items)
			if (t.equalsIgnoreCase(item))
				return true;
		return false;
	}

	public static boolean isContains(int[] items, int item) {
		if (items == null)
			return false;
		for (int t : items)
			if (t == item)
				return true;
		return false;
	}

	/**
	 * 正则表达式匹配。 <br>
	 * 1）如 matchString("a.c", "abc") 返回true。
	 * 
	 * @param regexp
	 *            正则表达式
	 * @param str
	 *            待匹配字符串
	 * @return
	 */
	public static boolean matchString(String regexp, String str) {
		// A bare "*" is handled here because it is not a valid Java regex; any other pattern must
		// match the whole string, so "a.c" fails on "xabc".
		if ("*".equals(regexp))
			return true;
		Pattern pattern = Pattern.compile(regexp);
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	/**
	 * The TreeSet removes duplicates and sorts in natural, case-sensitive order: {"b","a"} and
	 * {"a","c"} give {"a","b","c"}; either argument may be null.
	 */
	public static String[] merge(String[] strs1, String[] strs2) {
		Set<String> result = new TreeSet<String>();
		if (strs1 != null)
			for (String str : strs1)
				result.add(str);
		if (strs2 != null)
			for (String str : strs2)
				result.add(str);
		return result.toArray(new String[0]);
	}

	/**
	 * Same union for ints, in ascending order; the iterator yields exactly size() values, so the
	 * array is filled completely.
	 */
	public static int[] merge(int[] strs1, int[] strs2) {
		Set<Integer> result = new TreeSet<Integer>();
		if (strs1 != null)
			for (int str : strs1)
				result.add(str);
		if (strs2 != null)
			for (int str : strs2)
				result.add(str);
		int[] array = new int[result.size()];
		Iterator<Integer> iter = result.iterator();
		for (int i = 0; i < array.length; i++)
			array[i] = iter.next();
		return array;
	}

	public static boolean isEmpty(String[] strs) {
		if (strs == null || strs.length == 0)
			return true;
		return false;
	}

	public static boolean isEmpty(int[] array) {
		if (array == null || array.length == 0)
			return true;
		return false;
	}

	public static String[] decodePerfGroups(IndictorFacade indictorFacade, String codes) {
		if (codes == null || codes.length() == 0) {
			return new String[0];
		} else {
			String[] items = codes.split(",");
			String[] result = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				String item = items[i].trim();
				// Each code is resolved to its group id; an unknown code throws the PMDB
				// ObjectNotFoundException, which aborts decoding of the whole list.
				PerfIndicatorTypeGroup group = indictorFacade.getPerfIndicatorTypeGroupByCode(item);
				if (group == null)
					throw new ObjectNotFoundException("指标组", item);
				result[i] = group.getId();
			}
			return result;
		}
	}

	public static int[] decodeStates(IndictorFacade indictorFacade, String codes) {
		if (codes == null || codes.length() == 0) {
			return new int[0];
		} else {
			String[] items = codes.split(",");
			int[] result = new int[items.length];
			for (int i = 0; i < items.length; i++) {
				String item = items[i].trim();
				// Each code is resolved to the numeric id of its state indicator type; an unknown
				// code throws instead of leaving a gap in the result.
				StateIndicatorType state = indictorFacade.getStateIndicatorTypeByCode(item);
				if (state == null)
					throw new ObjectNotFoundException("指标", item);
				result[i] = state.getId();
			}
			return result;
		}
	}
}
