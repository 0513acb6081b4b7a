/*
 * Integer attribute handling: compares submitted and stored values numerically, turns form strings
 * into Integer on save, and builds a SQL condition from a search value. Integer.MIN_VALUE marks an
 * absent bound, so that value itself cannot be searched.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.SearchCondition;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 整数
 */
public class IntDataType extends AbstractDataType {
	private transient static final Log logger = LogFactory.getLog(IntDataType.class);

	public boolean compareValue(Object newObj, Object dbObj, String[] ids, Map params) {
		try {
			// Equal text short-circuits; otherwise both sides are parsed as doubles, so "5" and
			// "5.0" count as equal. A null or non-numeric side throws, is caught and gives false.
			if (newObj.toString().equals(dbObj.toString())) {// 如值直接相同
				return true;
			} else {
				double newDouble = Double.parseDouble(newObj.toString());
				double dbDouble = Double.parseDouble(dbObj.toString());
				if (newDouble == dbDouble) {// 数值上相同
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			logger.warn("数据类型IntDataType比较数据值出现异常！" + e.getCause());
			if (logger.isDebugEnabled()) {
				logger.debug(e);
			}
			return false;
		}
	}

	@Override
	public Object saveDataValue(String attrId, Map param, Instance instance, Object value) {
		// An empty string becomes null so nothing is stored; "42" becomes 42, and a non-numeric
		// string throws NumberFormatException to the caller. Non-String values pass through.
		if (value instanceof String) {
			if (value == null || "".equals((String) value)) {
				value = null;
			} else {
				value = Integer.parseInt((String) value);
			}
		}
		return value;
	}

	/**
	 * 获得整型属性查询的SQL
	 * 
	 * @param dbType
	 *            数据库类型
	 * @param params
	 *            查询参数
	 * @param value
	 *            查询值
	 */
	public String getSqlQueryStr(String dbType, Map params, Object value) {
		if (value == null) {
			return null;
		}

		Map attrBeanMap = (Map) params.get("attr");
		String attrCode = (String) attrBeanMap.get("code");

		int startValue = Integer.MIN_VALUE;
		int endValue = Integer.MIN_VALUE;
		Object[] values = null;
		// An Object[] must hold Integer values or the casts fail; its first two elements are the
		// range bounds, and IN uses every element.
		if (value instanceof Object[]) { // between
			values = (Object[]) value;
			startValue = (Integer) values[0];
			endValue = (Integer) values[1];
		} else if (value instanceof Integer) { // 单值
			startValue = (Integer) value;
		} else if (value instanceof String && !"".equals(value.toString())) {
			startValue = Integer.parseInt((String) value);
		}

		boolean hasStartValue = Integer.MIN_VALUE != startValue;
		boolean hasEndValue = Integer.MIN_VALUE != endValue;
		if (!hasStartValue && !hasStartValue) { // 没有开始值
			return null;
		}

		// Without a comparator the value is matched by equality, e.g. (num=30).
		if (params.get("comparator") == null) {
			if (startValue != Integer.MIN_VALUE)
				return new StringBuilder("(").append(attrCode).append("=").append(startValue).append(")").toString();
			return null;
		} else {
			int comparator = (Integer) params.get("comparator");
			// Like is treated as greater-than, e.g. 30 gives (num>30).
			if (SearchCondition.COMPARATOR_LIKE == comparator) {
				comparator = SearchCondition.COMPARATOR_GREATER;
			}
			if (hasStartValue && SearchCondition.COMPARATOR_EQUAL == comparator) {
				return new StringBuilder("(").append(attrCode).append("=").append(startValue).append(")").toString();
			} else if (hasStartValue && SearchCondition.COMPARATOR_GREATER == comparator) {
				return new StringBuilder("(").append(attrCode).append(">").append(startValue).append(")").toString();
			} else if (hasStartValue && SearchCondition.COMPARATOR_SMALLER == comparator) {
				return new StringBuilder("(").append(attrCode).append("<").append(startValue).append(")").toString();
			} else if (hasStartValue && hasEndValue && SearchCondition.COMPARATOR_BETWEEN == comparator) {
				return new StringBuilder("(").append(attrCode).append(" between ").append(startValue).append(" and ")
						.append(endValue).append(")").toString();
			} else if (hasStartValue && SearchCondition.COMPARATOR_IN == comparator) {
				// IN without a second value is equality; with [3, 7, 9] the loop builds "3,7,9,"
				// and the trailing comma is cut, giving (num in (3,7,9)).
				if (!hasEndValue) {
					return new StringBuilder("(").append(attrCode).append("=").append(startValue).append(")").toString();
				} else {
					String queryStr = "";
					for (Object tempVlaue : values) {
						queryStr += (Integer) tempVlaue + ",";
					}
					return new StringBuilder("(").append(attrCode).append(" in (")
							.append(queryStr.substring(0, queryStr.length() - 1)).append("))").toString();
				}
			} else { // 条件类型不正确
				return null;
			}
		}
	}
}
