/*
 * Wraps the lookups of PMDBModelService so that each one either returns a non-null model object or
 * throws ObjectNotFoundException naming the requested id or code. Each check method calls one
 * service getter and turns a null result into the matching not-found exception, so callers can use
 * the result without a null check. Group lookups use the group factory, while performance and
 * state indicator type lookups share createIndicatorNotFound.
 */
package com.callaria.pmdb.api.util;

import com.callaria.pmdb.api.error.ObjectNotFoundException;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.api.service.PMDBModelService;

public class ModelChecker {
	/**
	 * Not checked for null here; a null service makes every check method throw
	 * NullPointerException on its first call.
	 */
	private PMDBModelService modelService;

	public ModelChecker(PMDBModelService modelService) {
		this.modelService = modelService;
	}

	public PerfIndicatorTypeGroup checkPerfIndicatorTypeGroupById(String groupId)
	{
		PerfIndicatorTypeGroup result = modelService
				.getPerfIndicatorTypeGroupById(groupId);
		if (result == null)
			throw ObjectNotFoundException.createIndicatorGroupNotFound(groupId);
		return result;
	}

	public PerfIndicatorTypeGroup checkPerfIndicatorTypeGroupByCode(
			String groupCode) {
		PerfIndicatorTypeGroup result = modelService
				.getPerfIndicatorTypeGroupByCode(groupCode);
		// The code lookup reuses the same factory as the id lookup, so the exception carries
		// whichever key was passed.
		if (result == null)
			throw ObjectNotFoundException
					.createIndicatorGroupNotFound(groupCode);
		return result;
	}

	public PerfIndicatorType checkPerfIndicatorTypeById(int typeId) {
		PerfIndicatorType result = modelService.getPerfIndicatorTypeById(typeId);
		if (result == null)
			throw ObjectNotFoundException.createIndicatorNotFound(typeId);
		return result;
	}
	
	public PerfIndicatorType checkPerfIndicatorTypeByCode(String typeCode) {
		PerfIndicatorType result = modelService.getPerfIndicatorTypeByCode(typeCode);
		if (result == null)
			throw ObjectNotFoundException.createIndicatorNotFound(typeCode);
		return result;
	}
	
	public StateIndicatorType checkStateIndicatorTypeById(int typeId) {
		StateIndicatorType result = modelService.getStateIndicatorTypeById(typeId);
		if (result == null)
			throw ObjectNotFoundException.createIndicatorNotFound(typeId);
		return result;
	}
	
	public StateIndicatorType checkStateIndicatorTypeByCode(String typeCode) {
		StateIndicatorType result = modelService.getStateIndicatorTypeByCode(typeCode);
		if (result == null)
			throw ObjectNotFoundException.createIndicatorNotFound(typeCode);
		return result;
	}
}
