/*
 * Base for data types that holds the model and data services, which are either injected through
 * setService or fetched from the default service factory on first use.
 */
package com.callaria.cmdb.api.datatype;

import com.callaria.cmdb.api.service.CMDBDataService;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.api.service.CMDBServiceFactory;

public abstract class AbstractDataType implements DataType {

	private CMDBModelService modelService;
	private CMDBDataService dataService;

	public void setService(CMDBModelService modelService, CMDBDataService dataService) {
		this.modelService = modelService;
		this.dataService = dataService;
	}

	protected CMDBModelService getModelService() {
		// The lazy lookup keeps a type usable even when setService was never called.
		if (modelService == null)
			modelService = CMDBServiceFactory.getDefault().getModelService();
		return modelService;
	}

	protected CMDBDataService getDataService() {
		if (dataService == null)
			dataService = CMDBServiceFactory.getDefault().getDataService();
		return dataService;
	}
}
