/*
 * Service contract for managing indicator definitions: state indicator types, performance
 * indicator types, performance type groups and their member types, and which groups or state types
 * each template uses. Lookups come in query, id and code forms. The add methods for types return
 * an int, while update, delete and remove report their outcome as a boolean.
 */
package com.callaria.pmdb.api.service;

import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.api.model.StateIndicatorTypeDictItem;

public interface PMDBModelService {
	/**
	 * PMDBServiceFactory looks this service up over RMI under this name.
	 */
	String SERVICE_NAME = "pmdb.modelService";

	StateIndicatorType[] getStateIndicatorTypeByQuery(QueryRequest query);

	StateIndicatorType getStateIndicatorTypeById(int id);

	StateIndicatorType getStateIndicatorTypeByCode(String code);

	int addStateIndicatorType(StateIndicatorType indicatorType);

	boolean updateStateIndicatorType(StateIndicatorType indicatorType);

	boolean deleteStateIndicatorType(int indicatorTypeId);

	PerfIndicatorType[] getPerfIndicatorTypeByQuery(QueryRequest query);

	PerfIndicatorType getPerfIndicatorTypeById(int id);

	PerfIndicatorType getPerfIndicatorTypeByCode(String code);

	int addPerfIndicatorType(PerfIndicatorType indicatorType);

	boolean updatePerfIndicatorType(PerfIndicatorType indicatorType);

	boolean deletePerfIndicatorType(int indicatorTypeId);

	PerfIndicatorTypeGroup[] getPerfIndicatorTypeGroupByQuery(QueryRequest query);

	/**
	 * Groups are addressed by a String id, whereas indicator types use an int id.
	 */
	PerfIndicatorTypeGroup getPerfIndicatorTypeGroupById(String groupId);

	PerfIndicatorTypeGroup getPerfIndicatorTypeGroupByCode(String groupCode);

	/**
	 * Takes the ids of the indicator types to place in the new group along with the group itself.
	 */
	void addPerfIndicatorTypeGroup(PerfIndicatorTypeGroup group, int[] indicatorTypeIds);

	boolean updatePerfIndicatorTypeGroup(PerfIndicatorTypeGroup group);

	void addPerfIndicatorTypeGroupDetail(String groupId, int indicatorTypeId);

	boolean removePerfIndicatorTypeGroupDetail(String groupId, int indicatorTypeId);

	boolean deletePerfIndicatorTypeGroup(String groupId);

	PerfIndicatorType[] getPerfIndicatorTypeGroupDetail(String groupId);

	PerfIndicatorTypeGroup[] getTemplatePerfIndicatorTypeGroup(String templateCode);

	StateIndicatorType[] getTemplateStateIndicatorType(String templateCode);

	void addTemplatePerfIndicatorTypeGroup(String templateCode, String groupId);

	boolean removeTemplatePerfIndicatorTypeGroup(String templateCode, String groupId);

	void addTemplateStateIndicatorType(String templateCode, int indicatorTypeId);

	boolean removeTemplateStateIndicatorType(String templateCode, int indicatorTypeId);

	StateIndicatorTypeDictItem[] getStateIndicatorTypeDictItem(int id);

}
