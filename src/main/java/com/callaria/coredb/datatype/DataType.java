package com.callaria.coredb.datatype;

import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.ValidationException;

import java.util.Map;

/**
 * 数据类型接口，定义了数据类型所具有的功能。
 * 
 */
public interface DataType {
	/**
	 * 参数条目之间的分隔符。
	 */
	public static final String ITEM_DELIMITER = "$?$";

	/**
	 * 参数项Key和value之间的分隔符
	 */
	public static final String KEYVALUE_DELIMITER = "$^$";

	/**
	 * 参数项中多个值之间的分隔符
	 */
	public static final String MULITPLEVALUE_DELIMITER = ",";

	/**
	 * This is the key used by the overloads without a dbType argument. It must match the db
	 * attribute of a dbType element in the registry XML, or those overloads get null. Values
	 * written with the delimiters above cannot themselves contain "$?$" or "$^$". Elements of a
	 * String[] value cannot contain "," because asParamString joins them with it.
	 */
	public static final String DBTYPE_ORACLE = "oracle";
	
	public static final String RESULT_NOT_FIND = "result_not_find";

	/**
	 * @return 数据类型的唯一ID。
	 */
	public String getId();

	/**
	 * @return 数据类型的名称。
	 */
	public String getName();

	/**
	 * @return java中的数据类型。
	 */
	public String getJavaDataType();

	/**
	 * 获得SQL查询语句。
	 * 
	 * @param dbType
	 *            数据库类型
	 * @param params
	 *            配置参数。
	 * @param value
	 *            属性值。
	 * @return SQL查询语句。
	 */
	public String getSqlQueryStr(String dbType, Map params, Object value);

	/**
	 * 获得SQL查询语句。
	 * 
	 * @param params
	 *            配置参数。
	 * @param value
	 *            属性值。
	 * @return SQL查询语句。
	 */
	public String getSqlQueryStr(Map params, Object value);

	/**
	 * 获得数据类型在某数据库中实际的类型。
	 * 
	 * @param params
	 *            配置参数。
	 * @param dbType
	 *            数据库类型。
	 * @return 数据类型在某数据库中实际的类型。
	 */
	public String getDbDataType(Map params, String dbType);

	/**
	 * 获得数据类型在默认数据库中实际的类型。
	 * 
	 * @param params
	 *            配置参数。
	 * @return 数据类型在默认数据库中实际的类型。
	 */
	public String getDbDataType(Map params);

	/**
	 * 将传入的数据对象，转换为数据库存储对象。 默认不需要转换。
	 * 
	 * @param params
	 *            渲染模版的相关参数。
	 * @param value
	 *            数据对象。
	 * @return 数据库存储对象。
	 */
	public Object parseTargetValue(Map params, Object value);

	/**
	 * 格式化显示的方法。
	 * 
	 * @param params
	 *            显示时使用的配置参数。
	 * @param value
	 *            属性值。
	 * @return 格式化显示字符串。
	 */
	public String parseDisplayValue(Map params, Object value);

	/**
	 * 将传入的数据对象，转换为HTML显示字符串。
	 * 
	 * @param renderType
	 *            渲染的类型，包括编辑、查询、视图、隐藏、定义和可选值。
	 * @param params
	 *            渲染模版的相关参数。
	 * @param value
	 *            数据对象。
	 * @return HTML字符串。
	 */
	public String parseHtmlStr(int renderType, Map params, Object value);

	/**
	 * 校验。
	 * 
	 * @param params
	 *            校验时使用的配置参数。
	 * @param value
	 *            属性值。
	 * @throws ValidationException
	 *             校验抛出的异常。
	 */
	public void validate(Map params, Object value)
			throws ValidationException;

	/**
	 * 将Map形式的参数转换为字符串形式的参数。
	 * 
	 * @param params
	 *            Map形式的参数。
	 * @return 字符串形式的参数。
	 */
	public String asParamString(Map params);

	/**
	 * 将参数的字符串形式转换为Map的形式。
	 * 
	 * @param params
	 *            字符串形式的参数。
	 * @return Map形式的参数。
	 */
	public Map asParamMap(String params);

	/**
	 * 通过校验后，用于保存属性配置参数的钩子方法。
	 * 
	 * @param attrId
	 *            属性id。
	 * @param param
	 *            配置的属性参数Map。
	 * @return 返回是否反回成功。
	 */
	public boolean saveParam(String attrId, Map param);

	/**
	 * 与属性移除时，移除属性参数的钩子方法。
	 * 
	 * @param attrId
	 *            属性定义id。
	 * @return 返回移除是否成功。
	 */
	public boolean delParam(String attrId);

	/**
	 * 通过校验后，用于保存属性值的钩子方法。
	 * 
	 * @param attrId
	 *            属性id。
	 * @param param
	 *            数据类型参数集
	 * @param instance
	 *            该属性值所属的实例。
	 * @param parentValue
	 *            传入的属性值。
	 * @return 用来存入数据库的值。
	 */
	public Object saveDataValue(String attrId, Map param, Instance instance,
			Object parentValue);

	/**
	 * 与属性移除或与数据类型变更时，移除属性钩子方法。
	 * 
	 * @param attrId
	 *            属性id。
	 * @return 影响记录数。
	 */
	public int delDataValueByAttrId(String attrId);

	/**
	 * 与实例删除时，移除属性值钩子方法。
	 * 
	 * @param inst
	 *            所属实例。
	 * @return 影响记录数。
	 */
	public int delDataValueByInst(Instance inst);

	/**
	 * 获取数据类型引用的属性Id串。
	 * 
	 * @param params
	 *            编辑时的参数集合。
	 * @param value
	 *            本属性的值。
	 * @return 数据类型引用的属性Id串。
	 */
	public String[] parseIds(Map params, Object value);

	/**
	 * 用于比较两个值是否相同。
	 * 
	 * @param value1
	 *            比较的新值。
	 * @param value2
	 *            比较的老值。
	 * @param bizId
	 *            实体id。
	 * @param params
	 *            属性参数。
	 * @return 是否相同。
	 */
	public boolean compareValue(Object value1, Object value2, String[] bizId,
			Map params);

	/**
	 * 获取属性值的Map对象。
	 * 
	 * @param params
	 *            参数。
	 * @param value
	 *            属性值。
	 * @return 属性值的Map对象。
	 */
	public Map getValueMap(Map params, Object value);
}
