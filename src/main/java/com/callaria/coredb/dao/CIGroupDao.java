/*
 * Declares storage for CI groups, reachable by group id, by path, by parent id or as roots, and
 * for the CIGroupMap entries attached to them. The last methods take a list of those maps with a
 * SearchCondition and a queryImg flag to page through or count Instance results.
 */
package com.callaria.coredb.dao;

import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.entity.CIGroup;
import com.callaria.coredb.entity.CIGroupMap;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.SearchCondition;

import java.util.List;

public interface CIGroupDao {

	void insert(CIGroup ciGroup);

	void update(CIGroup ciGroup);

	List<CIGroup> queryChilds(String parentId);

	List<CIGroup> queryAllSubs(String parentId);

	void delete(String groupId);

	CIGroup load(String groupId);

	CIGroup loadByPath(String path);

	List<CIGroup> queryRoots();

	CIGroupMap loadGroupMap(String groupMapId);

	List<CIGroupMap> queryGroupMaps(String groupId);
	
	List<CIGroupMap> queryAllGroupMaps();

	void insertGroupMap(CIGroupMap map);

	void deleteGroupMap(String groupMapId);

	void updateGroupMap(CIGroupMap map);

	/**
	 * queryBaseInstances and getNodeInstanceCount take the same maps, condition and queryImg
	 * arguments, so a page and its total can be requested with matching inputs.
	 */
	List<Instance> queryBaseInstances(List<CIGroupMap> maps, SearchCondition queryCondition, PageInfoWrapper pageInfoWrapper, boolean queryImg);

	int getNodeInstanceCount(List<CIGroupMap> maps, SearchCondition queryCondition, boolean queryImg);

	void changeParentPath(String oldParentPath, String newParentPath);

}
