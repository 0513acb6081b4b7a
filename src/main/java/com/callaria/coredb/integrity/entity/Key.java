/*
 * Identifies one element of a configuration item key. The element is either a template attribute
 * code or a relationship type with its target template. Instances come only from the two factory
 * methods, because the constructor is private.
 */
package com.callaria.coredb.integrity.entity;

/**
 * 配置项主键
 * <p>配置项在Object实例下的主键，用于精确定位一个配置项</p>
 *
 */
public class Key {
	public static final int TYPE_ATTRIBUTE = 0;
	public static final int TYPE_RELATIONSHIP = 1;
	private int type;
	private String code;
	private String destTemplateCode;
	
	public static Key createAttrKey(String code) {
		return new Key(TYPE_ATTRIBUTE, code, null);
	}

	public static Key createRelationshipKey(String code, String destTemplateCode) {
		// A null target falls back to "Object", so relationship keys always carry a destination
		// template code. Attribute keys keep it null.
		if (destTemplateCode == null)
			destTemplateCode = "Object";
		return new Key(TYPE_RELATIONSHIP, code, destTemplateCode);
	}

	public String getDestTemplateCode() {
		return destTemplateCode;
	}

	private Key(int type, String code, String relationshipDestTemplateCode) {
		this.type = type;
		this.code = code;
		this.destTemplateCode = relationshipDestTemplateCode;
	}
	
	public int getType() {
		return type;
	}

	public String getCode() {
		return code;
	}
	
	@Override
	public String toString() {
		return String.format("Key[type: %s code: %s destTemplateCode: %s]", type, code, destTemplateCode);
	}
}
