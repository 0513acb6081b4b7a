/*
 * Holds one configuration entry of a relation between models as a plain key and its string value.
 */
package com.callaria.coredb.entity;

/**
 * 模型间关系配置项：键及其值
 * 
 */
public class TemepletReferenceRelation {
	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
