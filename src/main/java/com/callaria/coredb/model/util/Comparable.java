/*
 * Defines a custom matching test, compare, which ListUtils uses instead of equals.
 */
package com.callaria.coredb.model.util;

public interface Comparable{
	public boolean compare(Comparable c);
}
