/*
 * Signals that a PMDB object of a given type, such as an indicator or an indicator group, could
 * not be found by its symbol. Every constructor builds its message through getErrorMessage before
 * storing type and symbol, and the static factories supply the matching type constant.
 */
package com.callaria.pmdb.api.error;

/**
 * 对象未找到异常
 */
public class ObjectNotFoundException extends PMDBException {
	/**
	 * 指标类型
	 */
	public static final String TYPE_INDICATOR = "指标";
	/**
	 * 指标组类型
	 */
	public static final String TYPE_INDICATOR_GROUP = "指标组";

	private static final long serialVersionUID = 1L;

	private String type;
	private String symbol;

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
	 * A null type is rejected with IllegalArgumentException even when a message is given;
	 * otherwise a non-null message is used unchanged. Without a message, a null symbol prints as
	 * "未知", so type 指标 with symbol null yields "PMDB对象[类型：指标 符号：未知]不存在", while the symbol field
	 * itself stays null.
	 */
	private static String getErrorMessage(String type, String symbol,
			String message) {
		if (type == null)
			throw new IllegalArgumentException("SymbolNotFoundException参数type不可以为null");
		if (message != null)
			return message;
		if (symbol == null)
			symbol = "未知";
		return String.format("PMDB对象[类型：%s 符号：%s]不存在", type, symbol);
	}

	public String getType() {
		return type;
	}
	
	public String getSymbol() {
		return symbol;
	}

	public static ObjectNotFoundException createIndicatorNotFound(String code) {
		return new ObjectNotFoundException(TYPE_INDICATOR, code);
	}

	public static ObjectNotFoundException createIndicatorGroupNotFound(String code) {
		return new ObjectNotFoundException(TYPE_INDICATOR_GROUP, code);
	}
	
	/**
	 * The numeric id is stored as its decimal text, so id 42 gives symbol "42".
	 */
	public static ObjectNotFoundException createIndicatorNotFound(int id) {
		return new ObjectNotFoundException(TYPE_INDICATOR, Integer.toString(id));
	}
	
}
