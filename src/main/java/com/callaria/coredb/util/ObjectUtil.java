/*
 * Null-safe equality checks: the same reference or two nulls are equal, and exactly one null is
 * not.
 */
package com.callaria.coredb.util;

public class ObjectUtil {
	public static boolean isObjectEquals(Object first, Object second) {
		if (first == second) return true;
		if (first == null || second == null) return false;
		// Requires the exact same runtime class before equals is consulted, so Integer 1 and Long
		// 1 compare false.
		if (!first.getClass().equals(second.getClass())) return false;
		return first.equals(second);
	}

	public static boolean isStringEquals(String first, String second, boolean isCaseSensitive) {
		if (first == second) return true;
		if (first == null || second == null) return false;
		if (isCaseSensitive)
			return first.equals(second);
		return first.equalsIgnoreCase(second);
	}
}
