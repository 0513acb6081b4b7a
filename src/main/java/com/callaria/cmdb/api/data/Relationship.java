/*
 * A relationship between two configuration items. Its source id, destination id and name are
 * stored as ordinary attribute values under the codes src, dest and name in the inherited value
 * set. The setters replace any earlier value, and the getters read it back, returning null when
 * the attribute was never set.
 */
package com.callaria.cmdb.api.data;

/**
 * 关系
 */
public class Relationship extends BaseObject {
	private static final long serialVersionUID = 1L;

	public static final String ATTR_SRC = "src";
	public static final String ATTR_DEST = "dest";
	public static final String ATTR_NAME = "name";

	/**
	 * 构造函数；<br>
	 * 也可以使用Relationship(String typeCode, String srcId, String destId)；<br>
	 */
	public Relationship() {
	}

	/**
	 * 构造函数
	 * 
	 * @param typeCode
	 *            关系类型编码
	 * @param srcId
	 *            源配置项ID
	 * @param destId
	 *            目标配置项ID
	 */
	public Relationship(String typeCode, String srcId, String destId) {
		this.setTemplateCode(typeCode);
		this.setSrc(srcId);
		this.setDest(destId);
	}

	/**
	 * 源配置项ID
	 */
	public String getSrc() {
		return getAttrValue(ATTR_SRC);
	}

	/**
	 * 源配置项ID
	 */
	public void setSrc(String value) {
		getValues().add(new AttributeValue(ATTR_SRC, value));
	}

	/**
	 * 获取关系的另一端
	 * 
	 * @param currInstId
	 *            当前配置项ID
	 */
	public String getPeer(String currInstId) {
		final String src = getSrc();
		final String dest = getDest();
		// The source is checked first, so a relationship whose source and destination are the same
		// returns that same id; currInstId must not be null.
		if (currInstId.equals(src))
			return dest;
		if (currInstId.equals(dest))
			return src;
		throw new IllegalArgumentException(String.format("提供的当前配置项ID[%s]错误，不属于本关系[%s]", currInstId, this));
	}

	/**
	 * 目标配置项ID
	 */
	public String getDest() {
		return getAttrValue(ATTR_DEST);
	}

	/**
	 * 目标配置项ID
	 */
	public void setDest(String value) {
		getValues().add(new AttributeValue(ATTR_DEST, value));
	}

	/**
	 * 名称
	 */
	public String getName() {
		return getAttrValue(ATTR_NAME);
	}

	private String getAttrValue(String code) {
		final AttributeValue av = getValues().get(code);
		// The stored value is cast to String, so a non-String value under these codes throws
		// ClassCastException.
		if (av == null)
			return null;
		else
			return (String) av.getValue();
	}

	/**
	 * 名称
	 */
	public void setName(String value) {
		getValues().add(new AttributeValue(ATTR_NAME, value));
	}

	@Override
	public String toString() {
		return String.format("关系[id: %s code: %s src: %s name: %s dest: %s 别名：%s]", getId(), getTemplateCode(), getSrc(), getName(), getDest(), getDisplayName());
	}

}
