package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.model.AttributeParamSet;

/**
 * 运行于CMDB服务器的数据类型，可以运行于浏览器的数据量为 com.callaria.cmdb.api.datatype.DataType，相比与数据类型，多了一些
 * 存取数据库等与性能有关的操作，以便更快得读取数据
 * 
 */
public interface ServerDataType extends DataType {
	/**
	 * 获取该属性在数据库中使用的数据类型
	 * 
	 * @param param
	 *            属性参数集
	 * @return 返回数据类型的SQL类型字符串
	 */
	public String getDBDataType(AttributeParamSet param);

	/**
	 * 根据原始数据去获取其它服务数据，这些服务数据将被使用于存入数据库 该结果类型与数据库中存储的类型、java类型应该一致
	 * 
	 * @param param
	 *            属性参数集
	 * @param value
	 *            用户输入的原始类型
	 * @param serviceData
	 *            需要的服务类型，这个由于DataType的实现时已知的，在这里做判断
	 * @return 返回的结果类型
	 */
	public Object loadFromSource(AttributeParamSet param, Object value, String serviceData);

}
