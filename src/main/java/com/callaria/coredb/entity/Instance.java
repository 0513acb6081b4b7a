package com.callaria.coredb.entity;

import com.callaria.cmdb.api.error.ExprInvalidException;
import com.callaria.module.beantrace.bean.Traceable;

import java.util.Date;
import java.util.List;

/**
 * 实例类接口，支持对元模型规则的调查
 * 
 */
public interface Instance extends Traceable, Cloneable{
	String BEAN_TRACE_TRUNK_TYPE = "CoreDB_TX";
	String BEAN_TYPE = "CoreDB";
	String STATUS_USING = "using";//在用
	String STATUS_VINDICATING = "vindicating";//待变更
	String STATUS_SCRAPPED = "scrapped";//已报废
	String STATUS_ADDED_UNAUDITED = "added_unaudited";//待核查
	
	String SEARCH_ALL_STATUS = "all_status";
	
	String IDENTIFIER_AUTOGEN_SURFIX = "\u0005";

	/**
	 * 身份证编号，保证唯一性
	 */
	String getId();

	void setId(String id);

	/**
	 * 所属的模板
	 */
	String getTempletCode();

	Templet getTemplet();

	void setTemplet(Templet templet);

	/**
	 * 设置识别名
	 */
	public void setDisplayName(String name);

	/**
	 * 获得识别名
	 */
	public String getDisplayName();

	/**
	 * 获取识别名内部值
	 */
	public String getInnerDisplayName();

	/**
	 * 判断实例识别号是否为空
	 */
	public boolean isIdentifierEmpty();

	public boolean isIdentifierAutoGen();

	public boolean isDisplayNameAutoGen();

	/**
	 * 设置识别号
	 */
	public void setIdentifier(String identifier);

	/**
	 * 获得识别号
	 */
	public String getIdentifier() throws ExprInvalidException;

	/**
	 * 获取识别号内部值
	 */
	public String getInnerIdentifier();

	/**
	 * 获取组合识别号
	 */
	public String getCombineIdentifier();

	/**
	 * 获得短码
	 */
	String getShortCode();

	/**
	 * 获得描述
	 */
	public String getDesc() throws ExprInvalidException;

	@Deprecated
	public String getBarcode();

	@Deprecated
	public void setBarcode(String barcode);

	/**
	 * 获取序号
	 */
	public int getSequence();

	/**
	 * 设置序号
	 */
	public void setSequence(int sequence);

	/**
	 * 根据属性id获取属性值
	 */
	public AttributeValue getAttributeValue(String attributeId);

	/**
	 * 设置属性值，如果已经存在相同的属性，则替换，并返回原先的属性值
	 */
	public AttributeValue setAttributeValue(String attributeId,
			AttributeValue value);

	/**
	 * 删除属性值，属性值存在则删除，并返回删除的属性值
	 */
	public AttributeValue removeAttributeValue(String id);

	/**
	 * 获取实例的所有值
	 */
	public List<AttributeValue> getAttributeValues();

	/**
	 * 获取属性数量
	 */
	public int getAttributeSize();

	/**
	 * 获取实例的版本号
	 */
	public String getVersion();

	/**
	 * 设置实例的版本号
	 */
	public void setVersion(String version);

	public Date getCreateTime();

	public void setCreateTime(Date createTime);

	public Date getUpdateTime();

	public void setUpdateTime(Date updateTime);

	public String getStatus();

	public void setStatus(String status);

	public String getTxTag();

	public void setTxTag(String txTag);

	public void setResIds(String str);

	public String getResIds();

	public int getIdInt();

	public void setIdInt(int idInt);

	public boolean isReal();

	public void setReal(boolean real);

	public Object clone() throws CloneNotSupportedException;

	/**
	 * 工单审批通过后，重置资源状态时，设置资源状态的修改人ID
	 * 
	 * @param personId
	 */
	public void setResourceChangePersonId(String personId);

	/**
	 * 工单审批通过后，重置资源状态时，获取资源状态的修改人ID
	 * 
	 */
	public String getResourceChangePersonId();

	public boolean isDisplayNameEmpty();

	public int getApplyStatus();

	public void setApplyStatus(int status);
	
	public void setOldStatus(String oldStatus);
}
