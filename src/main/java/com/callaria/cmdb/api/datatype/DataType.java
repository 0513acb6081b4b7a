/*
 * Contract for a data type: a code that keys it in DataTypeFactory, a display name, a renderer for
 * one raw value, and a loader that takes LOAD_TYPE_FULL or LOAD_TYPE_DISPLAYTEXT.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.model.AttributeParamSet;
import com.callaria.cmdb.api.service.CMDBDataService;
import com.callaria.cmdb.api.service.CMDBModelService;

/**
 * 数据类型接口，定义属性原始值如何显示，以及如何从数据中心加载其完整数据。
 */
public interface DataType {

	public final static String LOAD_TYPE_FULL = "full";
	public final static String LOAD_TYPE_DISPLAYTEXT = "displayText";

	/**
	 * 返回数据类型编码；
	 */
	String getCode();

	/**
	 * 数据类型名称，表征当前数据类型的描述；
	 */
	String getName();

	/**
	 * 获取单个原始值的显示
	 * 
	 * @param value
	 */
	public String getDisplayText(AttributeParamSet param, Object value);

	/**
	 * 根据加载类型（LOAD_TYPE_FULL或LOAD_TYPE_DISPLAYTEXT）从服务中加载单个原始值对应的数据
	 * 
	 * @param value
	 */
	public Object loadFromService(AttributeParamSet param, Object value, String type);

	/**
	 * DataTypeFactory calls this on each type it registers, before storing it.
	 */
	public void setService(CMDBModelService resourceModelService, CMDBDataService resourceDataService);
}
