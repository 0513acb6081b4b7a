/*
 * Provides a lazily created shared DataTypeFactory wired to the default CMDB model and data
 * services. It narrows registered data types to ServerDataType and converts raw source values
 * through them, returning the value's string form when a code has no registered type.
 */
package com.callaria.cmdb.impl.datatype;

import com.callaria.cmdb.api.datatype.DataTypeFactory;
import com.callaria.cmdb.api.datatype.ServerDataType;
import com.callaria.cmdb.api.model.AttributeParamSet;
import com.callaria.cmdb.api.service.CMDBDataService;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.api.service.CMDBServiceFactory;
import com.callaria.coredb.datatype.DataTypeMgr;

public class ServerDataTypeFactory extends DataTypeFactory {
	/**
	 * volatile is needed for the double-checked lazy init, so other threads never see a partly
	 * built instance.
	 */
	private static volatile ServerDataTypeFactory instance;
	
	public static ServerDataTypeFactory getDefault() {
		if(instance == null) {
			// The lock is the superclass's class object. The inner null check stops two threads
			// that both passed the outer check from each building an instance.
			synchronized(DataTypeFactory.class) {
				if(instance == null)
					instance = new ServerDataTypeFactory(CMDBServiceFactory.getDefault().getModelService(), CMDBServiceFactory.getDefault().getDataService());
			}
		}
		return instance;
	}
	
	public ServerDataTypeFactory(CMDBModelService modelService, CMDBDataService dataService) {
		super(modelService, dataService);
	}
	
	public Object loadFromSource(String dataTypeCode, AttributeParamSet param, Object value, String type) {
		ServerDataType datatype = checkServerDataType(dataTypeCode);
		// When no type is found, the value is returned as its string form; a null value throws
		// NullPointerException here.
		if(datatype == null)
			return value.toString();
		return datatype.loadFromSource(param, value, type);
	}
	
	private ServerDataType checkServerDataType(String dataTypeCode) {
		// A null lookup result passes through the cast as null; a registered type that is not a
		// ServerDataType throws ClassCastException.
		return (ServerDataType) DataTypeMgr.getInstance().getDataType(dataTypeCode);
	}
	
	@Override
	public ServerDataType checkDataType(String dataTypeCode) {
		// Covariant override that narrows the inherited result, with the same cast failure if the
		// type is not a ServerDataType.
		return (ServerDataType) super.checkDataType(dataTypeCode);
	}
}
