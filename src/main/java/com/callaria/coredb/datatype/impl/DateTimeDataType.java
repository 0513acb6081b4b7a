/*
 * Converts date-time attribute values between strings, Date objects and Oracle TIMESTAMPs, and
 * builds display text, HTML and SQL date conditions from them. parseTargetValue, through
 * parseDate, is the shared conversion, and saveDataValue stores exactly its result. parseHtmlStr
 * gives the inherited renderer the text from parseDisplayValue, not the Date. getSqlQueryStr emits
 * Oracle to_date range conditions.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.common.util.DateUtil;
import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.entity.Instance;

import java.util.Date;
import java.util.Map;

import oracle.sql.TIMESTAMP;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 描述:日期时间类型
 */
public class DateTimeDataType extends AbstractDataType {

	private static final transient Log logger = LogFactory.getLog(DateTimeDataType.class);

	/**
	 * A String is shown as given without reformatting, and non-Date objects use toString.
	 */
	public String parseDisplayValue(Map params, Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof String) {
			return (String) value;
		}

		if (value instanceof Date) {
			Map configParams = params == null ? null : (Map) params.get("params");
			// omitTime "true" drops the time part; an attribute without params keeps it.
			String omitTime = configParams == null ? null : (String) configParams.get("omitTime");
			if ("true".equals(omitTime))
				return DateUtil.format((Date) value, "yyyy-MM-dd");
			return DateUtil.format((Date) value);
		}
		return value.toString();
	}

	/**
	 * 将value转换成日期对象，数组则转换成日期数组
	 * 
	 * @param params
	 * @param value
	 * @return
	 */
	public Object parseTargetValue(Map params, Object value) {
		if (value == null) {
			return null;
		}
		try {
			// Array elements must be Strings; any other element fails the cast and surfaces as the
			// RuntimeException below. The result keeps null slots, or is null when no element
			// parses.
			if (value.getClass().isArray()) {
				Object[] tempArr = (Object[]) value;
				Date[] datas = new Date[tempArr.length];
				boolean isAllNull = true;
				for (int i = 0; i < tempArr.length; i++) {
					Date temp = parseDate((String) tempArr[i]);
					datas[i] = temp;
					if (temp != null) {
						isAllNull = false;
					}
				}
				if (isAllNull)
					return null;
				return datas;
			}
			if (value instanceof Date) {
				return value;
			} else if (value instanceof String) {
				return parseDate((String) value);
			} else if (value instanceof TIMESTAMP) {
				// 处理ORACLE取出的值
				TIMESTAMP timeStamp = (TIMESTAMP) value;
				if (timeStamp == null)
					return value;
				return timeStamp.dateValue();
			} else {
				return value;
			}
		} catch (Exception e) {
			logger.warn("解析日期格式数据发生错误！" + (e.getMessage() == null ? "" : e.getMessage()));
			if (logger.isDebugEnabled())
				logger.debug(e);
			throw new RuntimeException("解析日期格式数据发生错误！" + (e.getMessage() == null ? "" : e.getMessage()));
		}
	}

	private Date parseDate(String dateStr) throws Exception {
		if (StringUtils.isEmpty(dateStr))
			return null;
		int dLength = "yyyy-MM-dd".length();
		int length = dateStr.length();
		// With dLength 10, strings of 8 to 10 characters parse as yyyy-MM-dd, and any other length
		// goes to DateUtil.parseDateTime.
		if (((dLength - 3) < length) && (length < (dLength + 1))) {
			return DateUtil.parse(dateStr, "yyyy-MM-dd");
		} else {
			return DateUtil.parseDateTime(dateStr);
		}
	}

	/**
	 * Stores the parsed Date, Date array or null, not a formatted string.
	 */
	public Object saveDataValue(String attrId, Map param, Instance instance, Object value) {
		return this.parseTargetValue(param, value);
	}

	/**
	 * Outside render type 5, an empty value becomes the current date when the attribute's
	 * defaultValue is "true"; that path needs params to hold an attr map.
	 */
	public String parseHtmlStr(int renderType, Map params, Object value) {
		String _value = parseDisplayValue(params, value);
		if (5 != renderType) {
			Map attr = (Map) params.get("attr");
			String useCurrentDate = (String) attr.get("defaultValue");
			if ("true".equals(useCurrentDate) && StringUtils.isEmpty(_value)) {
				_value = parseDisplayValue(params, new Date());
			}
		}
		return super.parseHtmlStr(renderType, params, _value);
	}

	/**
	 * 根据属性中的code和参数value构建出SQL的查询条件
	 * 
	 * @param dbType
	 * @param params
	 * @param value
	 * @return
	 */
	public String getSqlQueryStr(String dbType, Map params, Object value) {
		Map attr = (Map) params.get("attr");
		String code = (String) attr.get("code");
		// A String sets only a lower bound. An array uses [0] as the lower bound and [1] as the
		// upper, both exclusive and joined by and: {X, Y} gives code> to_date('X','YYYY-MM-dd')
		// and code< to_date('Y','YYYY-MM-dd'). Empty strings skip a bound, quotes are doubled, and
		// Dates are formatted as yyyy-MM-dd first.
		if (value instanceof String) {
			String tempValue = (String) value;
			if (StringUtils.isEmpty(tempValue))
				return "";
			return code + "> to_date('" + tempValue.replace("'", "''") + "','YYYY-MM-dd') ";
		} else if (value instanceof Object[]) {
			Object[] tempValue = (Object[]) value;
			String tempSQL = "";
			// An empty array gives null, while an empty String or an unhandled type gives an empty
			// string.
			if (tempValue.length < 1) {
				return null;
			}
			if (tempValue[0] != null) {
				if (tempValue[0] instanceof String) {
					if (!"".equals((String) tempValue[0])) {
						tempSQL = tempSQL + code + "> to_date('" + ((String) tempValue[0]).replace("'", "''") + "','YYYY-MM-dd') ";
					}
				} else if (tempValue[0] instanceof Date) {
					if (tempValue[0] != null) {
						tempSQL = tempSQL + code + "> to_date('" + DateUtil.format((Date) tempValue[0], "yyyy-MM-dd") + "','YYYY-MM-dd') ";
					}
				}
			}
			if ((tempValue.length > 1) && (tempValue[1] != null)) {
				if (tempValue[1] instanceof String) {
					if (!"".equals((String) tempValue[1])) {
						if (tempSQL.length() > 0) {
							tempSQL = tempSQL + " and ";
						}
						tempSQL = tempSQL + code + "< to_date('" + ((String) tempValue[1]).replace("'", "''") + "','YYYY-MM-dd') ";
					}
				} else if (tempValue[1] instanceof Date) {
					if (tempSQL.length() > 0) {
						tempSQL = tempSQL + " and ";
					}
					tempSQL = tempSQL + code + "< to_date('" + DateUtil.format((Date) tempValue[1], "yyyy-MM-dd") + "','YYYY-MM-dd') ";
				}
			}
			return tempSQL;
		} else {
			return "";
		}
	}

	/**
	 * 根据value提取id列表
	 * 
	 * @param params
	 * @param value
	 * @return
	 */
	public String[] parseIds(Map params, Object value) {
		if (value == null)
			return null;
		String[] str = new String[1];
		if (value instanceof String) {
			str[0] = (String) value;
		} else if (value instanceof Date) {
			str[0] = DateUtil.format((Date) value);
		} else {
			str[0] = value.toString();
		}
		return str;
	}

	/**
	 * 比较两个属性数值是否相同
	 * 
	 * @param newObj
	 * @param dbObj
	 * @return
	 */
	public boolean compareValue(Object newObj, Object dbObj, String[] ids, Map params) {
		// Arrays always compare unequal, as do non-Date pairs, so such values are always treated
		// as changed; a null argument is equal only to another null.
		if (newObj == null || dbObj == null) {
			return newObj == dbObj;
		}
		if (newObj.getClass().isArray() || dbObj.getClass().isArray()) {
			// 此数据类型不需要作数组的比较
			return false;
		} else if ((newObj instanceof Date) && (dbObj instanceof Date)) {
			// Date.compareTo compares millisecond instants, so a date-only value differs from the
			// same day with a nonzero time part.
			int compResult = ((Date) newObj).compareTo((Date) dbObj);
			return compResult == 0;
		} else {
			return false;
		}
	}

}
