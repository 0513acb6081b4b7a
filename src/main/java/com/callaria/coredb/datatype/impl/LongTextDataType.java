/*
 * Long-text attribute handling: the column length comes from valueMaxLength, comparison ignores
 * line-ending differences, and a search value with a comparator becomes a quoted SQL condition
 * with single quotes doubled.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.entity.SearchCondition;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

// 长文本字段
public class LongTextDataType extends AbstractDataType {
	public String getDbDataType(Map params, String dbType) {
		String dbDataType = super.getDbDataType(params, dbType);

		// Default used when params has no "params" map or valueMaxLength is empty.
		String length = "64";
		Map map = (Map)params.get("params");
		if (map != null) {
			String temp = (String)map.get("valueMaxLength");
			if (StringUtils.isNotEmpty(temp))
				length = temp;
		}
		return dbDataType.replace("${length}", length);
	}

	@Override
	public boolean compareValue(Object newObj, Object dbObj, String[] ids, Map params) {
		String oldStr = (String) dbObj;
		String newStr = (String) newObj;
		// Trailing newlines are stripped before carriage returns are removed, so "a\r\n" becomes
		// "a\r" and then "a", equal to "a"; "a\n\r" keeps its newline and stays different. Two
		// nulls compare equal.
		while (oldStr != null && oldStr.length() > 0 && oldStr.charAt(oldStr.length() - 1) == '\n') {
			oldStr = oldStr.substring(0, oldStr.length() - 1);
		}
		while (newStr != null && newStr.length() > 0 && newStr.charAt(newStr.length() - 1) == '\n') {
			newStr = newStr.substring(0, newStr.length() - 1);
		}
		newStr = StringUtils.replace(newStr, "\r", "");
		oldStr = StringUtils.replace(oldStr, "\r", "");
		if (StringUtils.equals(oldStr, newStr)) {// 如值直接相同
			return true;
		}
		return false;
	}

	@Override
	public String getSqlQueryStr(String dbType, Map params, Object value) {
		if (value == null) {
			return null;
		}

		Map attrBeanMap = (Map) params.get("attr");
		String attrCode = (String) attrBeanMap.get("code");

		String startValue = null;
		String endValue = null;
		Object[] values = null;
		// An empty string leaves both bounds null, so every branch below fails and null is
		// returned.
		if (value instanceof String && !"".equals(value.toString())) {
			startValue = (String) value;
		} else if (value instanceof Object[]) {
			values = (Object[]) value;
			startValue = (String) values[0];
			if (values.length > 1)
				endValue = (String) values[1];
		}

		boolean hasStartValue = startValue != null;
		boolean hasEndValue = endValue != null;
		int comparator = -1;
		// A missing comparator means exact match, e.g. abc gives (code='abc').
		if (params.get("comparator") == null) {
			comparator = SearchCondition.COMPARATOR_EQUAL;
		} else {
			comparator = (Integer) params.get("comparator");
		}

		if (hasStartValue && SearchCondition.COMPARATOR_EQUAL == comparator) {
			return new StringBuilder("(").append(attrCode).append("='").append(startValue.replace("'", "''")).append("')").toString();
		} else if (hasStartValue && SearchCondition.COMPARATOR_GREATER == comparator) {
			return new StringBuilder("(").append(attrCode).append(">'").append(startValue.replace("'", "''")).append("')").toString();
		} else if (hasStartValue && SearchCondition.COMPARATOR_SMALLER == comparator) {
			return new StringBuilder("(").append(attrCode).append("<'").append(startValue.replace("'", "''")).append("')").toString();
		} else if (hasStartValue && (SearchCondition.COMPARATOR_LIKE == comparator)) {
			// Case-insensitive: column and value are both lowered and wrapped in %, e.g. AB gives
			// (lower(code) like '%ab%').
			return new StringBuilder("(lower(").append(attrCode).append(") like '%")
					.append(startValue.toLowerCase().replace("'", "''")).append("%')").toString();
		} else if (hasStartValue && hasEndValue && SearchCondition.COMPARATOR_BETWEEN == comparator) {
			return new StringBuilder("(").append(attrCode).append(" between '").append(startValue.replace("'", "''")).append("' and '")
					.append(endValue.replace("'", "''")).append("')").toString();
		} else if (hasStartValue && SearchCondition.COMPARATOR_IN == comparator) {
			// IN without a second value uses equality; otherwise every non-null element is quoted
			// and joined, e.g. [x, y] gives (code in ('x','y')).
			if (!hasEndValue) {
				return new StringBuilder("(").append(attrCode).append("='").append(startValue.replace("'", "''")).append("')").toString();
			} else {
				String valuesStr = "";
				values = (Object[]) value;
				for (Object obj : values) {
					if (obj != null) {
						valuesStr += ("'" + obj.toString().replace("'", "''") + "',");
					}
				}
				return new StringBuilder("(").append(attrCode).append(" in (")
						.append(valuesStr.substring(0, valuesStr.length() - 1)).append("))").toString();
			}
		} else { // 条件类型不正确
			return null;
		}
	}

}
