/*
 * Names the transformation types (merge, delete) and time span codes (hour, day, real).
 */
package com.callaria.coredb.indictor.merge;

public abstract interface KrtConstant {
  public static final String TYPE_MERGE = "MERGE";
  public static final String TYPE_DELETE = "DELETE";
  public static final String HOURSAPN = "HOUR";
  public static final String DAYSAPN = "DAY";
  public static final String REALSPAN = "REAL";
}
