/*
 * Null-tolerant equality check that also requires both objects to share the exact runtime class.
 */
package com.callaria.cmdb.api.util;

public class ObjectUtil {
	
	public static boolean isObjectEquals(Object left, Object right) {
		if (left == right) 
			return true;
		if (left == null || right == null)
			return false;
		if (!left.getClass().equals(right.getClass()))
			return false;
		return left.equals(right);
	}

}
