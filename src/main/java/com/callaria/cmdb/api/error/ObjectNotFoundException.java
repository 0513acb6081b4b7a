/*
 * Exception for a missing CMDB object, recording its kind (one of the TYPE_ constants) and the
 * identifier searched for; the static factories choose the kind, and every constructor builds its
 * message through getErrorMessage.
 */
package com.callaria.cmdb.api.error;

/**
 * 对象不存在的异常。
 * 
 */
public class ObjectNotFoundException extends CMDBException {
	public static final String TYPE_TEMPLATE = "配置项类型";
	public static final String TYPE_RELATIONSHIP_TYPE = "关系类型";
	public static final String TYPE_ATTRIBUTE = "属性";
	public static final String TYPE_DATATYPE = "属性数据类型";
	public static final String TYPE_INSTANCE = "配置项";
	private static final long serialVersionUID = 1L;
	private String type;
	private String symbol;

	public static ObjectNotFoundException createTemplateNotFound(String templateCode) {
		return new ObjectNotFoundException(TYPE_TEMPLATE, templateCode);
	}

	public static ObjectNotFoundException createAttributeNotFound(String code) {
		return new ObjectNotFoundException(TYPE_ATTRIBUTE, code);
	}

	/**
	 * Joins the codes with a dot, so ("server", "ip") records the symbol "server.ip".
	 */
	public static ObjectNotFoundException createAttributeNotFound(String templateCode, String attrCode) {
		return new ObjectNotFoundException(TYPE_ATTRIBUTE, templateCode + "." + attrCode);
	}

	public static ObjectNotFoundException createDataTypeNotFound(String dataTypeCode) {
		return new ObjectNotFoundException(TYPE_DATATYPE, dataTypeCode);
	}

	public static ObjectNotFoundException createInstanceNotFound(String instId) {
		return new ObjectNotFoundException(TYPE_INSTANCE, instId);
	}
	
	public static ObjectNotFoundException createRelationshipTypeNotFound(String relTypeCode) {
		return new ObjectNotFoundException(TYPE_RELATIONSHIP_TYPE, relTypeCode);
	}
	
	/**
	 * The fields keep the symbol exactly as passed, even null, because getErrorMessage replaces a
	 * null symbol only in its own parameter.
	 */
	public ObjectNotFoundException(String type, String symbol) {
		super(getErrorMessage(type, symbol, null));
		this.type = type;
		this.symbol = symbol;
	}

	public ObjectNotFoundException(String type, String symbol, String message) {
		super(getErrorMessage(type, symbol, message));
		this.type = type;
		this.symbol = symbol;
	}

	public ObjectNotFoundException(String type, String symbol, String message, Throwable cause) {
		super(getErrorMessage(type, symbol, message), cause);
		this.type = type;
		this.symbol = symbol;
	}

	/**
	 * Runs inside the super call, so a null type throws IllegalArgumentException before the
	 * exception exists; a non-null message is used as given, otherwise type and symbol are
	 * formatted, e.g. createInstanceNotFound("i-1") gives "CMDB 配置项[i-1]不存在", with a placeholder
	 * for a null symbol.
	 */
	private static String getErrorMessage(String type, String symbol, String message) {
		if (type == null)
			throw new IllegalArgumentException("SymbolNotFoundException参数type不可以为null");
		if (message != null)
			return message;
		else {
			if (symbol == null)
				symbol = "未知";
			message = String.format("CMDB %s[%s]不存在", type, symbol);
		}
		return message;
	}

	public String getType() {
		return type;
	}

	public String getSymbol() {
		return symbol;
	}
}
