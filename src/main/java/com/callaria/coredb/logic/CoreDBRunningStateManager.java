/*
 * Shared mutable startOk flag; false until some code sets it.
 */
package com.callaria.coredb.logic;

public class CoreDBRunningStateManager {

	public static boolean startOk;

}
