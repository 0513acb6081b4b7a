/*
 * Declares a field of a template: its id, code and name, the owning Templet, its default value,
 * its flags, its bounds on how many values it may hold, its DataType, and its parameters in both
 * raw string and map form. AttributeValue and the data type tests rely on it for the data type and
 * the parameters.
 */
package com.callaria.coredb.entity;

import com.callaria.coredb.datatype.DataType;
import com.callaria.coredb.render.Renderable;

import java.util.Map;

public interface Attribute extends Renderable {

	public String getId();

	public void setId(String id);

	public String getCode();

	public void setCode(String code);

	public String getName();

	public void setName(String name);

	public String getDescr();

	public void setDescr(String descr);

	public Templet getTemplet();

	public String getTempletId();

	public void setTemplet(Templet templet);

	public String getDefaultValue();

	public void setDefaultValue(String defaultValue);

	public boolean isExtendable();

	public void setExtendable(boolean extendable);

	/**
	 * Raw parameter string; the tests turn it into a map through the data type's asParamMap.
	 */
	public String getParams();

	public void setParams(String params);

	/**
	 * Map form of the parameters; AttributeValue.equals passes it to DataType.parseIds and
	 * compareValue.
	 */
	public Map<String, Object> getParamsMap();

	public boolean isReadonly();

	public void setReadonly(boolean readonly);

	public boolean isRequired();

	public void setRequired(boolean required);

	public String getErrMsgExpr();

	public void setErrMsgExpr(String errMsgExpr);

	public int getMinValCount();

	public void setMinValCount(int minValCount);

	public int getMaxValCount();

	public void setMaxValCount(int maxValCount);

	public DataType getDataType();

	public void setDataType(DataType dataType);

	public boolean isInherit();

	public void setInherit(boolean inherit);

	/**
	 * 获得属性扩展的模型ID，或原生属性所属的模型
	 * 
	 * @return
	 */
	public String getClzId();

	/**
	 * 原生属性（还是扩展属性）
	 * 
	 * @return
	 */
	public boolean isBuiltin();

	public void setBuiltin(boolean builtin);

	public boolean isPublicAttr();

	/**
	 * Object.clone is protected, so declaring it here lets callers copy through the interface
	 * type.
	 */
	public Object clone();
}
