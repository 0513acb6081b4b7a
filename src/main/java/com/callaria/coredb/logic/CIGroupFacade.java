package com.callaria.coredb.logic;

import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.entity.CIGroup;
import com.callaria.coredb.entity.CIGroupMap;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.SearchCondition;

import java.util.List;

public interface CIGroupFacade {

	void insert(CIGroup group);

	void update(CIGroup group);

	List<CIGroup> queryChilds(String parentId);

	List<CIGroup> queryAllSubs(String groupId);

	/**
	 * Deleting a group may affect its subgroups and maps; the effect depends on the
	 * implementation.
	 */
	void delete(String groupId);

	CIGroup load(String groupId);

	CIGroup loadByPath(String path);

	/**
	 * 返回分类树的根
	 * 
	 * @return 根列表
	 */
	List<CIGroup> queryRoots();

	/**
	 * 查询对象分组下的所有对象实例
	 * 
	 * @param groupId
	 *            对象分组ID
	 * @return 对象实例列表
	 */
	List<Instance> queryCiInstances(String groupId, SearchCondition condition,
			PageInfoWrapper pageInfo);

	/**
	 * 查询对象分组原节点下的所有实例。此方法用于在目录树查询下级时需要同时看到实例列表。
	 * 
	 * @param nodeId
	 *            对象分组ID
	 * @param condition
	 *            过滤条件
	 * @param pageInfo
	 *            分页信息
	 * @return 资源实例列表
	 */
	List<Instance> queryChangedRealCiInstances(String nodeId,
			SearchCondition condition, PageInfoWrapper pageInfo);

	/**
	 * 返回指定对象分组直接关联的资源数量
	 * 
	 * @param nodeId
	 *            对象分组ID，当为空时，将查询没有关联任何对象分组的资源数量
	 * @param condition
	 *            过滤条件
	 * @return 分组直接关联的资源数量
	 */
	int queryNodeInstanceCount(String nodeId, SearchCondition condition);

	/**
	 * 返回指定对象分组变更内容的原节点直接关联的资源数量
	 * 
	 * @param nodeId
	 *            对象分组ID，当为空时，将查询没有关联任何对象分组的资源数量
	 * @param condition
	 *            过滤条件
	 * @return 分组直接关联的资源数量
	 */
	int queryNodeChangedRealInstanceCount(String nodeId,
			SearchCondition condition);

	CIGroupMap loadGroupMap(String mapId);

	List<CIGroupMap> queryGroupMaps(String ciGroupId);

	void insertGroupMap(CIGroupMap map);

	void deleteGroupMap(String mapId);

	void updateGroupMap(CIGroupMap map);

	/**
	 * Moves every group path that starts with the old path under the new path; callers pass both
	 * full paths.
	 */
	void changeParentPath(String oldPath, String path);

	/**
	 * These three methods keep group maps consistent when a template or attribute is deleted or
	 * renamed, and are called from those model changes.
	 */
	void updateCiGroupMapOnDeleteTemplet(String templetCode);

	void updateCiGroupMapOnModifyTempletCode(String templetCode,
			String newTempletCode);

	void updateCiGroupMapOnDeleteAttribute(String attrCode);

	/**
	 * 查询公共父类
	 * 
	 * @param templetCodes
	 */
	String queryBaseClzCode(String[] templetCodes);
}
