/*
 * Rich-text attribute type that changes only code and name, inheriting truncation and pass-through
 * loading from LongTextDataType.
 */
package com.callaria.cmdb.api.datatype;

/**
 * 富文本数据类型
 * 
 */
public class RichTextDataType extends LongTextDataType {
	public static final String TYPE_CODE = "richText";
	public static final String TYPE_NAME = "富文本";

	@Override
	public String getCode() {
		return TYPE_CODE;
	}

	@Override
	public String getName() {
		return TYPE_NAME;
	}

}
