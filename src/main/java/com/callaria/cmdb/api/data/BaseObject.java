/*
 * Common state for configuration items and relationships: identity fields, timestamps, status
 * flags and a lazily created set of attribute values. Equality and hashing rest only on the global
 * id. The three text renderings build on one another, and toStringFull starts from toString.
 */
package com.callaria.cmdb.api.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据对象的基类；
 */
public abstract class BaseObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id; // 全局ID
	private int idInt; // 本地ID
	private String templateCode; // 模型编码
	private String identifier; // 标识
	private String version; // 版本
	private String status;
	private int applyStatus; // 应用流程状态
	private Date createTime; // 创建时间
	private Date updateTime; // 更新时间
	private String displayName; // 配置项别名
	private String txTag;
	private AttributeValueSet values; // 属性值集合，保存配置项或关系的所有属性
	/**
	 * Both auto-generation flags start true until a caller turns them off.
	 */
	private boolean displayNameAutoGen = true;
	private boolean identifierAutoGen = true;
	private String resourceChangePersonId;
	private int sequence;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTemplateCode() {
		return templateCode;
	}

	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public AttributeValueSet getValues() {
		// The set is created on first access, so callers never get null, and the toString methods
		// may create an empty set as a side effect.
		if (values == null)
			values = new AttributeValueSet();
		return values;
	}

	public int getIdInt() {
		return idInt;
	}

	public void setIdInt(int idInt) {
		this.idInt = idInt;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		// Only the attribute count is shown here; toStringLine and toStringFull list each code and
		// value.
		return String.format("CI[ID：%s ID_INT: %s 类型：%s 别名：%s 属性个数：%d]", getId(), getIdInt(), getTemplateCode(), getDisplayName(), getValues().size());
	}

	public String toStringLine() {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("CI[ID：%s ID_INT: %s 类型：%s 别名：%s ", getId(), getIdInt(), getTemplateCode(), getDisplayName()));
		AttributeValue[] values = getValues().toArray();
		// Each attribute is appended as " code: value" in insertion order, all on one line, before
		// the closing bracket.
		for (int i = 0; i < values.length; i++)
			sb.append(String.format(" %s: %s", values[i].getCode(), values[i].getValue()));
		sb.append("]");
		return sb.toString();
	}

	public String toStringFull() {
		StringBuffer sb = new StringBuffer();
		sb.append(toString());
		AttributeValue[] values = getValues().toArray();
		sb.append("\n显示名称：").append(getDisplayName());
		// The header and the rows use the same widths: the number is right-aligned in 4
		// characters, the code is left-aligned in 20 and the value in 40, so row 0 for attribute
		// S1 begins "   0: S1" padded out to the value column.
		sb.append(String.format("\n%4s: %-20s %-40s\n", "NO", "ATTR", "VALUE"));
		for (int i = 0; i < values.length; i++)
			sb.append(String.format("%4d: %-20s %-40s\n", i, values[i].getCode(), values[i].getValue()));
		return sb.toString();
	}

	public String getTxTag() {
		return txTag;
	}

	public void setTxTag(String txTag) {
		this.txTag = txTag;
	}

	public int getApplyStatus() {
		return applyStatus;
	}

	public void setApplyStatus(int applyStatus) {
		this.applyStatus = applyStatus;
	}

	public boolean isDisplayNameAutoGen() {
		return displayNameAutoGen;
	}

	public void setDisplayNameAutoGen(boolean displayNameAutoGen) {
		this.displayNameAutoGen = displayNameAutoGen;
	}

	public boolean isIdentifierAutoGen() {
		return identifierAutoGen;
	}

	public void setIdentifierAutoGen(boolean identifierAutoGen) {
		this.identifierAutoGen = identifierAutoGen;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Any BaseObject subclass is accepted, so an Instance and a Relationship with the same id
		// compare equal.
		if (obj == null || (obj instanceof BaseObject) == false)
			return false;
		// An object without an id is equal only to itself, which the reference check above covers.
		if (getId() == null)
			return false;
		BaseObject other = (BaseObject) obj;
		// hashCode is derived from the id as well, so equal objects land in the same hash bucket.
		return getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		// Without an id the identity hash is used, which matches equals accepting only the same
		// reference in that case.
		if (getId() == null)
			return super.hashCode();
		return getId().hashCode();
	}

	public String getResourceChangePersonId() {
		return resourceChangePersonId;
	}

	public void setResourceChangePersonId(String resourceChangePersonId) {
		this.resourceChangePersonId = resourceChangePersonId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
}
