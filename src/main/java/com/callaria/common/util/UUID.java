/*
 * Supplies random identifiers as text by delegating to java.util.UUID random (version 4)
 * generation.
 */
package com.callaria.common.util;

/**
 * 唯一标识生成工具。
 * <p>
 * 类名被模板引用（AttributeHtmlComponentBuilder按名称"com.callaria.common.util.UUID"取静态模型），不可更名。
 * </p>
 */
public class UUID {
	/**
	 * 生成一个36位带连字符的随机UUID文本，如"7fd08b25-174c-4f4e-9a45-3a1d2a3b4c5d"。
	 */
	public static String getUUID() {
		return java.util.UUID.randomUUID().toString();
	}
}
