/*
 * Builds database identifiers for performance data from indicator types. Table names join a
 * granularity prefix to a templet id, column names join an indicator code to a suffix, and each
 * hyphen becomes an underscore. Column definitions pair that name with a numeric type whose scale
 * is the indicator's decimal size.
 */
package com.callaria.coredb.indictor.dao.ibatis;

import com.callaria.pmdb.api.model.PerfIndicatorType;

public class PerfTableUtil {
	public static final String MIN = "MIN";
	public static final String MAX = "MAX";
	public static final String SUM = "SUM";
	public static final String COUNT = "CNT";
	public static final String REALCOUNT = "RCT";
	public static final String HOUR_PREFIX = "RES_P_H_";
	public static final String DAY_PREFIX = "RES_P_D_";
	public static final String SNAP_PREFIX = "RES_P_S_";
	public static final String REAL_PREFIX = "RES_P_R_";

	/**
	 * Keeps input order: column i comes from indTypes[i].
	 */
	public static ColumnDefine[] convertColumn(PerfIndicatorType[] indTypes, String suffix) {
		ColumnDefine[] columns = new ColumnDefine[indTypes.length];
		for (int i = 0; i < indTypes.length; i++)
			columns[i] = convertColumn(indTypes[i], suffix);
		return columns;
	}

	public static ColumnDefine[] convertColumn(PerfIndicatorType[] indTypes) {
		return convertColumn(indTypes, "");
	}

	public static ColumnDefine convertColumn(PerfIndicatorType indType, String suffix) {
		// Example: code cpu-load with suffix MAX and decimal size 2 gives column cpu_loadMAX of
		// type number(38, 2).
		return new ColumnDefine(convertColumnName(indType.getCode(), suffix), String.format(
				"number(38, %d)", indType.getDecimalsize()));
	}

	public static String convertTableName(String templetId, String tablePrefix) {
		// Example: templet id t-01 with HOUR_PREFIX gives RES_P_H_t_01.
		return tablePrefix + templetId.replaceAll("-", "_");
	}

	public static String convertColumnName(String indCode, String suffix) {
		return indCode.replaceAll("-", "_") + suffix;
	}

	public static String decodeColumnName(String originalColumnName) {
		// Every underscore becomes a hyphen, so a code that already held an underscore, or a name
		// that still carries a suffix, does not map back to its code.
		return originalColumnName.replaceAll("_", "-");
	}

	public static String[] convertColumnName(PerfIndicatorType[] indTypes, String suffix) {
		String[] columns = new String[indTypes.length];
		for (int i = 0; i < indTypes.length; i++) {
			columns[i] = convertColumnName(indTypes[i].getCode(), suffix);
		}
		return columns;
	}

}
