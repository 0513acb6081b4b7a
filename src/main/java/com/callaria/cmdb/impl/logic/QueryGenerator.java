/*
 * Builds the WHERE text of a query from a QueryRequest: each condition becomes one SQL fragment
 * and the fragments are joined with and. Field names must match an identifier pattern, and values
 * are written as literals with single quotes doubled, dates as timestamp literals and booleans as
 * 1 or 0. A bad condition raises DataInvalidException.
 */
package com.callaria.cmdb.impl.logic;

import com.callaria.cmdb.api.error.DataInvalidException;
import com.callaria.cmdb.api.model.QueryCondition;
import com.callaria.cmdb.api.model.QueryOperator;
import com.callaria.cmdb.api.model.QueryRequest;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * 查询条件生成器。将QueryRequest中的查询条件转换为SQL条件文本（各条件为“且”的关系），用于按条件查询的语句。
 */
public class QueryGenerator {

	/**
	 * 生成SQL条件
	 * 
	 * @param request
	 *            查询请求，为null或无条件（如QueryRequest.ALL）时返回null
	 * @return SQL条件文本，例如 code = 'cpu' and id in (1, 2)
	 */
	public static String getCondition(QueryRequest request) {
		if (request == null || request.getConditionSize() == 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < request.getConditionSize(); i++) {
			if (i > 0)
				sb.append(" and ");
			appendCondition(sb, request.getCondition(i));
		}
		return sb.toString();
	}

	private static void appendCondition(StringBuilder sb, QueryCondition cond) {
		String field = cond.getField();
		// The field goes into the SQL as a column name, so only plain identifiers are allowed.
		if (field == null || !field.matches("[A-Za-z_][A-Za-z0-9_]*"))
			throw new DataInvalidException(String.format("查询条件的字段名[%s]无效", field));
		// A missing operator counts as EQUALS.
		QueryOperator op = cond.getOperator() == null ? QueryOperator.EQUALS : cond.getOperator();
		Object value = cond.getValue();
		// Null is allowed only with EQUALS, where it becomes is null, e.g. (status, null) gives
		// status is null.
		if (value == null) {
			if (op != QueryOperator.EQUALS)
				throw new DataInvalidException(String.format("查询条件%s的值不能为null", op));
			sb.append(field).append(" is null");
			return;
		}
		switch (op) {
		case LIKE:
			// Matches the value anywhere in the field, as the other searches of the store do.
			sb.append(field).append(" like '%").append(escape(value.toString())).append("%'");
			break;
		case BETWEEN: {
			// E.g. (size, BETWEEN, [1, 10]) gives size between 1 and 10; any length other than 2
			// is rejected.
			Object[] values = toArray(op, value);
			if (values.length != 2)
				throw new DataInvalidException(String.format("查询条件%s的值必须是长度为2的数组或集合", op));
			sb.append(field).append(" between ").append(toLiteral(values[0])).append(" and ").append(toLiteral(values[1]));
			break;
		}
		case IN: {
			Object[] values = toArray(op, value);
			// An empty list matches nothing.
			if (values.length == 0) {
				sb.append("1 = 0");
				break;
			}
			sb.append(field).append(" in (");
			for (int i = 0; i < values.length; i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(toLiteral(values[i]));
			}
			sb.append(")");
			break;
		}
		default:
			// Other operators print their code between the field and the literal of the value.
			sb.append(field).append(" ").append(op.getCode()).append(" ").append(toLiteral(value));
		}
	}

	private static Object[] toArray(QueryOperator op, Object value) {
		if (value instanceof Object[])
			return (Object[]) value;
		if (value instanceof Collection<?>)
			return ((Collection<?>) value).toArray();
		throw new DataInvalidException(String.format("查询条件%s的值必须是数组或集合", op));
	}

	/**
	 * Values become literals by type: numbers as digits, booleans as 1 or 0, dates as a timestamp
	 * with milliseconds in the JVM's default time zone, and anything else quoted, e.g. O'Brien
	 * becomes 'O''Brien'.
	 */
	private static String toLiteral(Object value) {
		if (value == null)
			return "null";
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		if (value instanceof Number)
			return value.toString();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? "1" : "0";
		if (value instanceof Date)
			return new StringBuilder("timestamp '").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value))
					.append("'").toString();
		return new StringBuilder("'").append(escape(value.toString())).append("'").toString();
	}

	private static String escape(String value) {
		// Doubling a single quote keeps it inside the literal; LIKE values get only this
		// treatment, so % and _ in the value still act as wildcards.
		return value.replace("'", "''");
	}
}
