/*
 * Registry that maps data type codes to DataType handlers and turns an attribute value into
 * display text or fully loaded data. Each public lookup first finds the attribute definition in
 * the model service by template code and attribute code. It then picks the handler from the
 * attribute's data type code, falling back to a single UnknownDataType for null or unregistered
 * codes. That fallback takes the type code as an extra argument, so each method tests for it by
 * reference. The shared default instance is wired to the default service factory's services.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.data.AttributeValue;
import com.callaria.cmdb.api.error.ObjectNotFoundException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.service.CMDBDataService;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.api.service.CMDBServiceFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据类型工厂类;<br>
 */
public class DataTypeFactory {
	private CMDBModelService modelService;
	private CMDBDataService dataService;

	/**
	 * Keyed by each type's getCode(); the unknown type is kept apart and is never stored here.
	 */
	private Map<String, DataType> dataTypes = new HashMap<String, DataType>();
	private UnknownDataType unknownDataType = new UnknownDataType();
	private static volatile DataTypeFactory instance;

	public static DataTypeFactory getDefault() {
		if (instance == null) {
			// This uses double-checked locking; because instance is volatile, no other thread
			// sees a partly built factory.
			synchronized (DataTypeFactory.class) {
				if (instance == null) {
					instance = new DataTypeFactory(CMDBServiceFactory.getDefault().getModelService(), CMDBServiceFactory.getDefault().getDataService());
				}
			}
		}
		return instance;
	}

	public DataTypeFactory(CMDBModelService modelService, CMDBDataService dataService) {
		this.modelService = modelService;
		this.dataService = dataService;
		// 初始化内置的数据类型
		addDataType(new AttachFileDataType());
		addDataType(new ReferDataType());
		addDataType(new TextDataType());
		addDataType(new RichTextDataType());
		addDataType(new PasswordDataType());
		addDataType(new DateTimeDataType());
		addDataType(new LongTextDataType());
		addDataType(new IntDataType());
		addDataType(new FloatDataType());
		addDataType(new DictDataType());
		addDataType(new DirectReferDataType());
		addDataType(new ImageDataType());
	}

	/**
	 * Injects this factory's services into the type and then stores it under its code, so a later
	 * type with the same code replaces the earlier one.
	 */
	public void addDataType(DataType ot) {
		ot.setService(modelService, dataService);
		dataTypes.put(ot.getCode(), ot);
	}

	public DataType getDataType(String dataTypeCode) {
		// Returns null for unregistered codes; checkDataType returns the fallback instead.
		return dataTypes.get(dataTypeCode);
	}

	/**
	 * 根据属性的声明，获取属性的显示值；<br>
	 * 未定义的数据类型交由UnknownDataType处理
	 */
	public String getDisplayText(String templateCode, AttributeValue value) {
		Attribute attr = checkAttribute(templateCode, value.getCode());
		final DataType dt = checkDataType(attr.getDataType());
		// For a dict attribute holding "d1", dt is the DictDataType and the result is the name of
		// the dict item with id "d1".
		if (dt == unknownDataType)
			return unknownDataType.getDisplayText(attr.getParams(), attr.getDataType(), value.getValue());
		else
			return checkDataType(attr.getDataType()).getDisplayText(attr.getParams(), value.getValue());
	}

	/**
	 * 根据属性的声明，从服务中加载属性值的完整数据；<br>
	 * 未定义的数据类型交由UnknownDataType处理
	 */
	public Object loadFromService(String templateCode, AttributeValue value) {
		Attribute attr = checkAttribute(templateCode, value.getCode());
		final DataType dt = checkDataType(attr.getDataType());
		if (dt == unknownDataType)
			return unknownDataType.loadFromService(attr.getDataType(), attr.getParams(), value, DataType.LOAD_TYPE_FULL);
		else
			return checkDataType(attr.getDataType()).loadFromService(attr.getParams(), value.getValue(), DataType.LOAD_TYPE_FULL);
	}

	/**
	 * 根据属性的声明，从服务中加载属性所有值的完整数据；<br>
	 * 未定义的数据类型交由UnknownDataType处理
	 */
	public Object[] loadAllFromService(String templateCode, AttributeValue value) {
		Attribute attr = checkAttribute(templateCode, value.getCode());
		final DataType dataType = checkDataType(attr.getDataType());
		// There is one slot per value, filled in the same order as getValues(), and each value is
		// loaded on its own.
		final Object[] result = new Object[value.size()];
		int i = 0;
		for (Object v : value.getValues()) {
			if (dataType == unknownDataType)
				result[i] = unknownDataType.loadFromService(attr.getDataType(), attr.getParams(), v, DataType.LOAD_TYPE_FULL);
			else
				result[i] = dataType.loadFromService(attr.getParams(), v, DataType.LOAD_TYPE_FULL);
			i++;
		}
		return result;
	}

	/**
	 * 根据属性的声明，获取属性的所有显示值；<br>
	 * 未定义的数据类型交由UnknownDataType处理
	 */
	public String[] getAllDisplayText(String templateCode, AttributeValue value) {
		Attribute attr = checkAttribute(templateCode, value.getCode());
		final DataType dataType = checkDataType(attr.getDataType());
		final String[] result = new String[value.size()];
		int i = 0;
		for (Object v : value.getValues()) {
			if (dataType == unknownDataType)
				result[i] = unknownDataType.getDisplayText(attr.getParams(), attr.getDataType(), v);
			else
				result[i] = dataType.getDisplayText(attr.getParams(), v);
			i++;
		}
		return result;
	}

	private Attribute checkAttribute(String templateCode, String attrCode) {
		// Uses the constructor's model service directly, with no lazy lookup.
		Attribute attr = modelService.getAttributeByCode(templateCode, attrCode);
		if (attr == null)
			throw ObjectNotFoundException.createAttributeNotFound(templateCode, attrCode);
		return attr;
	}

	public DataType checkDataType(String dataTypeCode) {
		// Null codes and unknown codes both map to the shared UnknownDataType, so this never
		// returns null.
		if (dataTypeCode == null)
			return unknownDataType;
		final DataType result = dataTypes.get(dataTypeCode);
		if (result == null)
			return unknownDataType;
		else
			return result;
	}

}
