/*
 * Exposes indicator model administration by delegating each call to IndictorFacade. This covers
 * state and performance indicator types, type groups and their member types, templet assignments
 * and dictionary items. Most methods pass the facade's result straight through. Add methods return
 * the id of the object the facade returns, and query methods convert a QueryRequest into a
 * condition through QueryGenerator. Group creation adds the group and then its members one at a
 * time, deleting the group if any member add fails.
 */
package com.callaria.pmdb.impl.service;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.cmdb.impl.logic.QueryGenerator;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.pmdb.api.error.PMDBException;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.api.model.StateIndicatorTypeDictItem;
import com.callaria.pmdb.api.service.PMDBModelService;

public class PMDBModelServiceImpl implements PMDBModelService {
	/**
	 * Assigned in the constructor, so subclass construction also replaces it; getDefault returns
	 * null until an instance exists.
	 */
	private static PMDBModelServiceImpl instance;

	private IndictorFacade indictorFacade;
	
	public static PMDBModelServiceImpl getDefault() {
		return instance;
	}

	public PMDBModelServiceImpl(IndictorFacade indictorFacade) {
		this.indictorFacade = indictorFacade;
		instance = this;
	}

	@Override
	public StateIndicatorType getStateIndicatorTypeById(int typeId) {
		return indictorFacade.getStateIndicatorType(typeId);
	}

	@Override
	public StateIndicatorType getStateIndicatorTypeByCode(String typeCode) {
		return indictorFacade.getStateIndicatorTypeByCode(typeCode);
	}

	@Override
	public int addStateIndicatorType(StateIndicatorType type) {
		// The returned id is read from the object the facade returns, not from the argument.
		return indictorFacade.addStateIndicatorType(type).getId();
	}

	@Override
	public boolean updateStateIndicatorType(StateIndicatorType type) {
		return indictorFacade.updateStateIndicatorType(type);
	}

	@Override
	public boolean deleteStateIndicatorType(int typeId) {
		return indictorFacade.deleteStateIndicatorType(typeId);
	}

	@Override
	public PerfIndicatorType getPerfIndicatorTypeById(int typeId) {
		return indictorFacade.getPerfIndicatorType(typeId);
	}

	@Override
	public PerfIndicatorType getPerfIndicatorTypeByCode(String typeCode) {
		return indictorFacade.getPerfIndicatorTypeByCode(typeCode);
	}

	@Override
	public int addPerfIndicatorType(PerfIndicatorType type) {
		return indictorFacade.addPerfIndicatorType(type).getId();
	}

	@Override
	public boolean updatePerfIndicatorType(PerfIndicatorType type) {
		return indictorFacade.updatePerfIndicatorType(type);
	}

	@Override
	public boolean deletePerfIndicatorType(int typeId) {
		return indictorFacade.deletePerfIndicatorType(typeId);
	}

	@Override
	public PerfIndicatorTypeGroup getPerfIndicatorTypeGroupById(String groupId) {
		return indictorFacade.getPerfIndicatorTypeGroup(groupId);
	}

	@Override
	public PerfIndicatorTypeGroup getPerfIndicatorTypeGroupByCode(String code) {
		return indictorFacade.getPerfIndicatorTypeGroupByCode(code);
	}

	@Override
	public void addPerfIndicatorTypeGroup(PerfIndicatorTypeGroup group, int[] detailTypeIds) {
		indictorFacade.addPerfIndicatorTypeGroup(group);
		try {
			for (int typeId : detailTypeIds) {
				addPerfIndicatorTypeGroupDetail(group.getId(), typeId);
			}			
		} catch (Exception e) {
			// If this deletion throws, its exception replaces the original one.
			deletePerfIndicatorTypeGroup(group.getId());
			if (e instanceof PMDBException)
				throw (PMDBException)e;
			// This EnvironmentException is the cmdb api type, unlike the pmdb one thrown in
			// PMDBDataServiceImpl; the original exception is kept as the cause.
			throw new EnvironmentException("添加性能指标组失败，" + e.getMessage(), e);
		}
	}

	@Override
	public boolean updatePerfIndicatorTypeGroup(PerfIndicatorTypeGroup group) {
		return indictorFacade.updatePerfIndicatorTypeGroup(group);
	}

	@Override
	public void addPerfIndicatorTypeGroupDetail(String groupId, int typeId) {
		indictorFacade.addPerfIndicatorTypeToGroup(groupId, typeId);
	}

	@Override
	public boolean removePerfIndicatorTypeGroupDetail(String groupId, int typeId) {
		return indictorFacade.removePerfIndicatorTypeFromGroup(groupId, typeId);
	}

	@Override
	public boolean deletePerfIndicatorTypeGroup(String groupId) {
		return indictorFacade.deletePerfIndicatorTypeGroup(groupId);
	}

	@Override
	public PerfIndicatorType[] getPerfIndicatorTypeGroupDetail(String groupId) {
		// PMDBDataServiceImpl uses this member list both to reject saves for empty groups and to
		// assemble group reads.
		return indictorFacade.getPerfIndicatorTypeGroupDetail(groupId);
	}

	@Override
	public PerfIndicatorTypeGroup[] getTemplatePerfIndicatorTypeGroup(String templateId) {
		return indictorFacade.getTempletPerfIndicatorTypeGroup(templateId);
	}

	@Override
	public StateIndicatorType[] getTemplateStateIndicatorType(String templateId) {
		return indictorFacade.getTempletStateIndicatorType(templateId);
	}

	@Override
	public void addTemplatePerfIndicatorTypeGroup(String templateId, String groupId) {
		indictorFacade.addPerfIndicatorTypeGroupToTemplet(templateId, groupId);
	}

	@Override
	public boolean removeTemplatePerfIndicatorTypeGroup(String templateId, String groupId) {
		return indictorFacade.removePerfIndicatorTypeGroupFromTemplet(templateId, groupId);
	}

	@Override
	public void addTemplateStateIndicatorType(String templateId, int typeId) {
		indictorFacade.addStateIndicatorTypeToTemplet(templateId, typeId);
	}

	@Override
	public boolean removeTemplateStateIndicatorType(String templateId, int typeId) {
		return indictorFacade.removeStateIndicatorTypeFromTemplet(templateId, typeId);
	}

	@Override
	public StateIndicatorTypeDictItem[] getStateIndicatorTypeDictItem(int typeId) {
		return indictorFacade.getStateIndicatorTypeDict(typeId);
	}

	@Override
	public StateIndicatorType[] getStateIndicatorTypeByQuery(QueryRequest request) {
		return indictorFacade.getStateIndicatorType(QueryGenerator.getCondition(request), null);
	}

	@Override
	public PerfIndicatorType[] getPerfIndicatorTypeByQuery(QueryRequest request) {
		return indictorFacade.getPerfIndicatorType(QueryGenerator.getCondition(request), null);
	}

	@Override
	public PerfIndicatorTypeGroup[] getPerfIndicatorTypeGroupByQuery(QueryRequest request) {
		return indictorFacade.getPerfIndicatorTypeGroup(QueryGenerator.getCondition(request), null);
	}
}
