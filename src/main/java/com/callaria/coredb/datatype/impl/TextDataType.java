/*
 * Implements the text data type: it renders HTML with a default-value fallback, derives the column
 * type with a length, cuts values on save, compares new values with stored ones and builds SQL
 * conditions from search values. The length rule is shared: getDbDataType, saveDataValue,
 * compareValue and getValueMaxLength all read VALUE_MAX_LENGTH from the nested "params" map, so
 * the column size, the save-time cut and the comparison use the same number. All other behaviour
 * comes from AbstractDataType through super calls.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.SearchCondition;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文本数据类型
 *
 */
public class TextDataType extends AbstractDataType {
	/**
	 * Shared by the instance methods and the static getValueMaxLength for warnings about rendering
	 * and unparsable lengths.
	 */
	private static final transient Log logger = LogFactory.getLog(TextDataType.class);

	/* (non-Javadoc)
	 * @see com.callaria.coredb.datatype.AbstractDataType#parseHtmlStr(int, java.util.Map, java.lang.Object)
	 */
	public String parseHtmlStr(int renderType,Map params,Object value){
		String result = "";
		String _value = "";
		// Render type 6 skips the default-value fallback and, unlike the other render types,
		// rethrows any failure as a RuntimeException instead of returning an empty string.
		if(6==renderType){
			try{
				return super.parseHtmlStr(renderType, params, value);
			}catch(Exception e){
				logger.warn(new StringBuilder("解析数据类型").append(getName()).append("html显示字符串发生错误！").toString());
				if(logger.isDebugEnabled()) logger.warn(e);
				throw new RuntimeException(new StringBuilder("解析数据类型").append(getName())
						.append("html显示字符串发生错误！").toString());
			}
		}
		// For every other render type, any failure is logged and turns the result into an empty
		// string; this includes a non-String value or a missing "attr" map.
		try{
			_value = (String)value;
			// Render type 5 keeps an empty value as it is; the others replace a null or empty
			// value with the attribute's defaultValue, so "" with defaultValue "N/A" renders as
			// "N/A".
			if(5!=renderType){
				if(StringUtils.isEmpty(_value)){
					@SuppressWarnings("unchecked")
					Map attr = (Map)params.get("attr");
					_value = (String)attr.get("defaultValue");
				}
			}
			result = super.parseHtmlStr(renderType, params, _value);
		}catch(Throwable e){
			logger.warn(new StringBuilder("解析数据类型").append(getName()).append("html显示字符串发生错误！").toString());
			if(logger.isDebugEnabled()) logger.debug(e);
			result = "";
		}
		return result;
	}
	
	public static final String PARAMS_KEY_MAXLENGTH = "max_length";
	
	/**
	 * Key inside the nested "params" map that holds the maximum text length as a string.
	 */
	public static final String VALUE_MAX_LENGTH = "valueMaxLength";

	/* (non-Javadoc)
	 * @see com.callaria.coredb.datatype.AbstractDataType#getDbDataType(java.util.Map, java.lang.String)
	 */
	@Override
	public String getDbDataType(Map params, String dbType) {
		String str = super.getDbDataType(params, dbType);
		// 未设定长度时，数据库字段长度默认为64
		String length = "64";
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)params.get("params");
		if(map!=null){
			String temp = map.get(VALUE_MAX_LENGTH);
			if(StringUtils.isNotEmpty(temp)) length = temp;
		}
		// Replaces every ${length} placeholder in the superclass's type string; with
		// valueMaxLength "200", a template such as varchar2(${length}) becomes varchar2(200), and
		// without it varchar2(64).
		str = str.replace("${length}", length);
		return str;
	}

	/* (non-Javadoc)
	 * @see com.callaria.coredb.datatype.AbstractDataType#saveDataValue(java.lang.String, java.util.Map, com.callaria.coredb.entity.Instance, java.lang.Object)
	 */
	@Override
	public Object saveDataValue(String attrId, Map param, Instance instance, Object value) {
		// Null and empty values are returned unchanged, with no length check.
		if(value == null)
			return value;
		
		String str = value.toString();
		if(str.length() <= 0)
			return str;
		
		//检查文本长度，根据模型定义，限制长度。以免超过数据库字段限制长度
		int maxLen = 0;
		@SuppressWarnings("unchecked")
		Map<String, String> params = (Map<String, String>) param.get("params");
		String temp = null;
		if (params != null) {
			temp = params.get(VALUE_MAX_LENGTH);
		}
		// A missing or non-numeric length leaves maxLen at 0, which turns truncation off.
		if (temp != null) {
			try {
				maxLen = Integer.parseInt(temp);
			} catch (NumberFormatException e) {
			}
		}
		// Values longer than the limit are cut to their first maxLen characters: with limit 5,
		// "abcdefgh" is saved as "abcde".
		if (maxLen > 0) {
			if (str.length() > maxLen) {
				if (logger.isDebugEnabled())
					logger.debug(String.format("属性[%s]值[%s]过长，长度[%d]超过模型设定的长度[%d]，因此截断保存", attrId, str,
							str.length(), maxLen));
				return str.substring(0, maxLen);
			}
		}
		return str;
	}
	
	/* (non-Javadoc)
	 * @see com.callaria.coredb.datatype.AbstractDataType#compareValue(java.lang.Object, java.lang.Object, java.lang.String[], java.util.Map)
	 */
	@Override
	public boolean compareValue(Object newObj, Object dbObj, String[] ids, Map param) {
		// Reads the same limit as saveDataValue, so a value that was cut on save still compares as
		// unchanged.
		int maxLen = 0;
		@SuppressWarnings("unchecked")
		Map<String, String> params = (Map<String, String>)param.get("params");
		String temp = null;
		if(params!=null) temp = params.get(VALUE_MAX_LENGTH);
		if(temp!=null){
			try{
				maxLen = Integer.parseInt(temp);
			}catch(NumberFormatException e){}
		}
		// Two nulls are equal; exactly one null counts as a difference.
		if (newObj == null) {
			if (dbObj == null) {
				return true;
			}else{
				return false;
			}
		} else {
			if (dbObj == null) {
				return false;
			} else {
				// A new value shorter than the stored one can't match, not even as a prefix.
				if(newObj.toString().length()<dbObj.toString().length()){
					return false;
				}else{
					// 文本长度太长解析时被截取了
					if(maxLen>0 && newObj.toString().length()>maxLen){
						// With limit 5, new "abcdefgh" against stored "abcde" compares "abcde"
						// with "abcde" and returns true.
						return newObj.toString().substring(0, maxLen).equals(dbObj.toString());
					}
					return newObj.toString().equals(dbObj.toString());
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.callaria.coredb.datatype.AbstractDataType#getSqlQueryStr(java.lang.String, java.util.Map, java.lang.Object)
	 */
	@Override
	public String getSqlQueryStr(String dbType, Map params, Object value) {
		// A null value yields no condition.
		if (value == null) {
			return null;
		} else {
			String result = null;
			Map attrBeanMap = (Map) params.get("attr");
			String attrCode = (String) attrBeanMap.get("code");
			String startValue = null;
			String endValue = null;
			Object[] values = (Object[]) null;
	
			// A non-empty String is the single search value; an Object[] gives a start from
			// element 0 and, if present, an end from element 1; an empty string leaves both null,
			// so null is returned.
			if ((value instanceof String) && !"".equals(value.toString())) {
				startValue = (String) value;
			} else if ((value instanceof Object[])) {
				values = (Object[]) value;
				startValue = (String) values[0];
				if (values.length > 1)
					endValue = (String) values[1];
			}
	
			boolean hasStartValue = startValue != null;
			boolean hasEndValue = endValue != null;
	
			// 转义单引号，防止拼接SQL时被注入
			if (hasStartValue)
				startValue = startValue.replace("'", "''");
			if (hasEndValue)
				endValue = endValue.replace("'", "''");
	
			// A missing comparator means equality; a present one must be an Integer.
			int comparator = -1;
			if (params.get("comparator") == null)
				comparator = SearchCondition.COMPARATOR_EQUAL;
			else {
				comparator = ((Integer) params.get("comparator")).intValue();
			}
	
			// The first matching branch wins; a comparator with no branch, or between without an
			// end value, returns null. For example, code name with like and O'Neil gives
			// (lower(name) like '%o''neil%').
			if ((hasStartValue) && (SearchCondition.COMPARATOR_EQUAL == comparator))
				result = "(" + attrCode + "='" + startValue + "')";
			else if ((hasStartValue) && (SearchCondition.COMPARATOR_GREATER == comparator))
				result = "(" + attrCode + ">'" + startValue + "')";
			else if ((hasStartValue) && (SearchCondition.COMPARATOR_SMALLER == comparator))
				result = "(" + attrCode + "<'" + startValue + "')";
			else if ((hasStartValue) && (SearchCondition.COMPARATOR_LIKE == comparator))
				result = "(lower(" + attrCode + ") like '%" + startValue.toLowerCase() + "%')";
			else if ((hasStartValue) && (hasEndValue) && (SearchCondition.COMPARATOR_BETWEEN == comparator))
				result = "(" + attrCode + " between '" + startValue + "' and '" + endValue + "')";
			else if ((hasStartValue) && (SearchCondition.COMPARATOR_IN == comparator)) {
				String valuesStr = "";
				// A single value becomes an equality test; otherwise every non-null array element,
				// not only the first two, is quoted and escaped.
				if (!hasEndValue) {
					result = "(" + attrCode + "='" + startValue + "')";
				} else {
					values = (Object[]) value;
	
					Object[] items = values;
	
					for (Object o : items) {
						if (o == null)
							continue;
						valuesStr = valuesStr + "'" + o.toString().replace("'", "''") + "',";
					}
	
					// The substring drops the trailing comma: {"a","b"} on code c gives (c in
					// ('a','b')).
					result = "(" + attrCode + " in (" + valuesStr.substring(0, valuesStr.length() - 1) + "))";
				}
			}
			return result;
		}
	}

	/**
	 * 获取文本数据类型的最大长度，即最大能保存的字符数。求属性的长度应该用这个函数。
	 * @param attribute
	 * @return 返回文本类型属性的长度。未设定长度或长度无法解析时返回Integer.MAX_VALUE
	 */
	public static int getValueMaxLength(Attribute attribute) {
		if (attribute.getParamsMap() != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) attribute.getParamsMap().get("params");
			if (map != null) {
				String lengthText = map.get(VALUE_MAX_LENGTH);
				if (lengthText != null) {
					try {
						return Integer.parseInt(lengthText);
					} catch (NumberFormatException ex) {
						logger.warn(String.format("转换属性长度[%s]失败。错误：%s", lengthText, ex));
						logger.debug("堆栈：", ex);
						return Integer.MAX_VALUE;
					}
				}
			}
		}
		return Integer.MAX_VALUE;
	}
}
