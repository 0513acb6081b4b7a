/*
 * Pairs an attribute definition with a value and a display string; SimpleTemplet and
 * SimpleInstance create these.
 */
package com.callaria.coredb.entity;

public class SimpleAttributeValue {
	private SimpleAttribute attribute;
	private Object value;
	private String displayValue;

	public SimpleAttributeValue() {
	}
	
	/**
	 * An Object[] value is joined with commas: {"a","b"} becomes "a,b" and an empty array becomes
	 * "". A null element makes the toString call throw NullPointerException. Any other value is
	 * stored as given.
	 */
	public SimpleAttributeValue(SimpleAttribute attr, Object val, String dispVal) {
		this.attribute = attr;
		if (val instanceof Object[]){
			Object[] objs = (Object[]) val;
			String str = "";
			int n = objs.length;
			for (int i = 0; i < n; i++) {
				str += objs[i].toString();
				if (i != n - 1) 
					str += ",";
			}
			this.value = str;
		}else{
			this.value = val;
		}
		this.displayValue = dispVal;
	}
	
	public SimpleAttribute getAttribute() {
		return attribute;
	}
	public void setAttribute(SimpleAttribute attribute) {
		this.attribute = attribute;
	}
	
	public Object getValue() {
		return value;
	}
	/**
	 * Stores the value as given, without the array joining that the constructor does.
	 */
	public void setValue(Object value) {
		this.value = value;
	}
	
	public String getDisplayValue() {
		return displayValue;
	}
	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
