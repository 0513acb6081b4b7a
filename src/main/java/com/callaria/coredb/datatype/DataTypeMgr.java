package com.callaria.coredb.datatype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 数据类型管理接口。该接口用来管理和获取已经注册了的数据类型。
 * 
 */
public class DataTypeMgr {
	
	/**
	 * 数据类型：实体引用
	 */
	public static final String DataType_Refer = "refer";

    /**
     * 数据类型：二进制流
     */
	public static final String DataType_Blob = "blob";

    /**
     * 数据类型：大文本
     */
	public static final String DataType_Clob = "clob";

    /**
     * 数据类型：字典
     */
	public static final String DataType_Dict = "dict";

    /**
     * 数据类型：日期时间
     */
	public static final String DataType_DateTime = "datetime";
	

	/**
	 * 判断是否为 实体引用 数据类型。	
	 * @param dataTypeId 数据类型Id。
	 * @return 是否为 实体引用 数据类型。	
	 */
	public static boolean isReferType(String dataTypeId){
		return DataType_Refer.equals(dataTypeId);
	}
	
	/**
	 * 判断是否为 日期时间 数据类型。	
	 * @param dataTypeId 数据类型Id。
	 * @return 是否为 日期时间 数据类型。	
	 */
	public static boolean isDateType(String dataTypeId){
		return DataType_DateTime.equals(dataTypeId);
	}

	/**
	 * 存储已注册数据类型的Map。 key为数据类型的id，value为数据类型。
	 */
	private Map<String, DataType> dataTypes = null;

	/**
     * 数据类型与关联校验器类型的Map。
     * <p>Key为数据类型ID，Value为校验器类型ID串（以“,”分隔）</p>
	 */
	private Map<String, String> associatedValidateType = null;

	/**
	 * Created eagerly when the class loads. Both maps are plain HashMaps, filled through the
	 * package-private setters that DataTypeRegistry calls during startup.
	 */
	private static final DataTypeMgr instance = new DataTypeMgr();

	private DataTypeMgr() {
		init();
	}

	private void init() {
		dataTypes = new HashMap<String, DataType>();
		associatedValidateType = new HashMap<String, String>();
	}

	/**
	 * 获取单例对象。
	 * 
	 * @return 单例对象。
	 */
	public static DataTypeMgr getInstance() {
		return instance;
	}

	/**
	 * @return 已注册的数据类型列表。
	 */
	public List<DataType> getDataTypes() {
		// Returns a copy whose order follows the HashMap and is not fixed.
		return new ArrayList<DataType>(dataTypes.values());
	}

	/**
	 * @param typeId
	 *            数据类型id。
	 * @return 指定id对应的数据类型。
	 */
	public DataType getDataType(final String typeId) {
		// A null or empty id returns null without a lookup.
		if (StringUtils.isEmpty(typeId))
			return null;		
		return dataTypes.get(typeId);
	}

	/**
     * 注册数据类型
	 * 
	 * @param typeId
	 *            数据类型id。
     * @param dataType
     *            数据类型。
	 */
	void setDataType(String typeId, DataType dataType) {
		// A later registration with the same id replaces the earlier one.
		dataTypes.put(typeId, dataType);
	}

	/**
	 * 获得数据类型关联的通用校验器类型。
	 * 
	 * @param dataTypeId
	 *            数据类型Id。
	 * @return 与数据类型关联的通用校验类型。
	 */
	public String[] getValidateType(final String dataTypeId) {
        String validateType = associatedValidateType.get(dataTypeId);
        if (StringUtils.isEmpty(validateType))
			return null;
        // The split does not trim, so "a, b" yields "a" and " b".
        return validateType.split(",");
	}

	/**
	 * 注册与数据类型关联的通用校验器类型。
	 * 
	 * @param dataTypeId
	 *            数据类型Id。
     * @param validateType
     *            通用校验器类型ID串（以“,”分隔）。
	 */
	void setValidateType(String dataTypeId, String validateType) {
		associatedValidateType.put(dataTypeId, validateType);
	}

	/**
	 * for test.
	 */
	public static void main(String[] args) {
		DataTypeMgr dtm = DataTypeMgr.getInstance();
		System.out.println(dtm.getDataTypes());
		DataType dt = (DataType) dtm.getDataTypes().get(0);
		dt.asParamString(new HashMap());
	}
}
