/*
 * A DataValue for one reference, carrying its own id, type id, source and target instance ids and
 * the ReferenceConf behind it, without the target object.
 */
package com.callaria.coredb.entity;

/**
 * 关联属性值，不含对端对象
 * 
 * 
 */
public interface ReferenceDataValue extends DataValue {
	public String getId();

	public void setId(String id);

	public String getTypeId();

	public void setTypeId(String typeId);

	public String getSourceId();

	public void setSourceId(String id);
	
	public String getTargetId();
	
	public void setTargetId(String id);

	public ReferenceConf getReferConf();

	String getSrcAttrId();
}
