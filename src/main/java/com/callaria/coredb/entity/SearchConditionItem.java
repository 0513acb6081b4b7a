/*
 * Holds one search condition: a field, a comparator given as text and/or as an int, and either a
 * single value or a start/end pair for ranges, plus an allValues slot. The value setters trim
 * strings so that blank input becomes null, and isValid then treats it as absent.
 */
package com.callaria.coredb.entity;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class SearchConditionItem {
	private String field;
	private Object value;
	private Object value_End;
	private Object allValues;
	
	private boolean isRange;
	private String comparator;
	/**
	 * Starts at -1 and keeps that value until setComparator_int is called.
	 */
	private int comparator_int = -1;
	
	/**
	 * True when at least one of value and value_End is non-null. For example, a value of "  " with
	 * no end is trimmed to null by setValue, so the item is invalid.
	 */
	public boolean isValid() {
		if (value == null && value_End == null)
			return false;
		return true;
	}
	
	public boolean isRange() {
		return isRange;
	}
	public void setRange(boolean isRange) {
		this.isRange = isRange;
	}
	
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public Object getValue() {
		return value;
	}
	/**
	 * Returns the same stored value as getValue, already trimmed if it was a string.
	 */
	public Object getOriginalValue() {
		return value;
	}
	/**
	 * A Date is stored unchanged. A string is trimmed, and empty or whitespace-only text becomes
	 * null. Any other type is stored as given.
	 */
	public void setValue(Object value) {
		if(value != null && value instanceof Date){
			this.value = value;
		}else{
			if (value != null && value instanceof String)
				value = StringUtils.trimToNull((String) value);
			this.value = value;
		}
	}
	public Object getValue_End() {
		return value_End;
	}
	public void setValue_End(Object value_End) {
		if (value_End != null && value_End instanceof String)
			value_End = StringUtils.trimToNull((String) value_End);
		this.value_End = value_End;
	}
	public String getComparator() {
		return comparator;
	}
	public void setComparator(String comparator) {
		this.comparator = comparator;
	}
	public Object getAllValues() {
		return allValues;
	}
	public void setAllValues(Object allValues) {
		this.allValues = allValues;
	}
	
	public int getComparator_int() {
		return comparator_int;
	}
	public void setComparator_int(int comparator_int) {
		this.comparator_int = comparator_int;
	}
	/**
	 * field and comparator are appended with no separator between them.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SearchCondItem[");
		sb.append(field);
		sb.append(comparator);
		sb.append(" value: ").append(value);
		sb.append(" valueEnd: ").append(value_End);
		sb.append(" allValues: ").append(allValues);		
		sb.append(" isRange: ").append(isRange);
		sb.append("]");
		return sb.toString();
	}
}
