/*
 * Implements the rich text attribute type. compareValue treats two values as equal once trailing
 * newlines, carriage returns, surrounding whitespace and one wrapping <p>…</p> pair are removed.
 * getSqlQueryStr builds a condition on one column from a string or a [start, end] array, according
 * to the "comparator" parameter. HTML rendering is left to the base class.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.entity.SearchCondition;

import java.util.Map;

public class RichTextDataType extends AbstractDataType {	

	@Override
	public String parseHtmlStr(int renderType, Map params, Object value) {
		return super.parseHtmlStr(renderType,params,value);
	}

	@Override
	public boolean compareValue(Object newObj, Object dbObj, String[] ids,
			Map params) {
		String oldStr = (String)dbObj;
		String newStr = (String)newObj;
		
		// Trailing newlines are removed before the carriage returns, so "<p>x</p>\r\n" becomes
		// "<p>x</p>\r", then "<p>x</p>", and finally compares as "x".
		while(oldStr != null && oldStr.endsWith("\n")){
			oldStr = oldStr.substring(0,oldStr.length()-1);
		}
		while(newStr != null && newStr.endsWith("\n")){
			newStr = newStr.substring(0,newStr.length()-1);
		}
		
		// Null becomes "", so null and an empty or whitespace-only value compare equal.
		newStr = newStr == null ? "" : newStr.replaceAll("\r", "");
		oldStr = oldStr == null ? "" : oldStr.replaceAll("\r", "");
		newStr = newStr.trim();
		oldStr = oldStr.trim();
		

		// Only one leading <p> and one trailing </p> are removed; nested wrappers stay.
		if (newStr.startsWith("<p>")) {
			newStr = newStr.substring(3, newStr.length());
		}
		if (newStr.endsWith("</p>")) {
			newStr = newStr.substring(0, newStr.length() - 4);
		}

		if (oldStr.startsWith("<p>")) {
			oldStr = oldStr.substring(3, oldStr.length());
		}
		if (oldStr.endsWith("</p>")) {
			oldStr = oldStr.substring(0, oldStr.length() - 4);
		}

		if (oldStr.equals(newStr)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Tags are removed first, then any remaining ( ) / > < characters, and the result is cut to
	 * length: "<b>ab</b>c" with length 2 gives "ab".
	 */
	private String splitAndFilterString(String input,int length){
		if(input == null || input.trim().equals(""))
			return "";
		//去掉所有html元素
		String str = input.replaceAll("<[a-zA-Z]+[1-9]?[^><]*>","");
		str = str.replaceAll("</[a-zA-Z]+[1-9]?>","");
		str = str.replaceAll("[(/>)<]","");
		int len = str.length();
		if(len <= length)
			return str;
		str = str.substring(0,length);
		return str;
	}

	@Override
	public String getSqlQueryStr(String dbtype, final Map params, Object value) {
    	if(value == null)
    		return null;
		Map attrBeanMap = (Map)params.get("attr");
		String attrCode = (String)attrBeanMap.get("code");
		String startValue = null;
		String endValue = null;
		final boolean hasStartValue;
		final boolean hasEndValue;
    	Object[] values = null;
		// An empty string leaves startValue null, so the method falls through and returns null.
		if(value instanceof String && !"".equals(value.toString()))
			startValue = (String)value;
		else if(value instanceof Object[]){
			values = (Object[])value;
			startValue = (String) values[0];
			if(values.length > 1)
				endValue = (String) values[1];
		}

		hasStartValue = startValue != null;
		hasEndValue = endValue != null;
		// 转义单引号，避免破坏SQL字符串字面量
		if (hasStartValue)
			startValue = startValue.replace("'", "''");
		if (hasEndValue)
			endValue = endValue.replace("'", "''");
        int comparator = -1;
        // Without a "comparator" entry, the comparison is equality.
        if(params.get("comparator") == null)
        	comparator = SearchCondition.COMPARATOR_EQUAL;
        else {
        	comparator = (Integer)params.get("comparator");
        }
        if (hasStartValue && (SearchCondition.COMPARATOR_EQUAL == comparator))
        	return "("+attrCode+"='"+startValue+"')";
        if (hasStartValue && (SearchCondition.COMPARATOR_GREATER == comparator))
        	return "("+attrCode+">'"+startValue+"')";
        if (hasStartValue && (SearchCondition.COMPARATOR_SMALLER == comparator))
        	return "("+attrCode+"<'"+startValue+"')";
        // Both sides are lowercased and wrapped in %, so the match ignores case and finds the text
        // anywhere in the column.
        if (hasStartValue && (SearchCondition.COMPARATOR_LIKE == comparator))
        	return "(lower("+attrCode+") like '%"+startValue.toLowerCase()+"%')";
        if (hasStartValue && hasEndValue && (SearchCondition.COMPARATOR_BETWEEN == comparator))
        	return "("+attrCode+" between '"+startValue+"' and '"+endValue+"')";
		if (hasStartValue && (SearchCondition.COMPARATOR_IN == comparator) ) {
			// IN with a single value is written as equality. With two or more, every non-null
			// array element is quoted, not just the first two.
			if (!hasEndValue) // 只有一个ID
				return "(" + attrCode + "='" + startValue + "')";
			else {
				String valuesStr = "";
				values = (Object[])value;
				for (Object obj : values) {
					if (obj != null)
						valuesStr += "'" + obj.toString().replace("'", "''") + "',";
				}
				return '(' + attrCode + " in (" + valuesStr.substring(0, valuesStr.length() - 1) + "))";
			}
		}
		// Null is also returned for BETWEEN without an end value, or for a comparator that none of
		// the branches handle.
		return null;
	}
}
