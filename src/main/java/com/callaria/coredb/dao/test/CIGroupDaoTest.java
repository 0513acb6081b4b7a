/*
 * Drives the CI group DAO against the shared test context by inserting fixed groups, running one
 * query or update, and deleting the rows again. Hierarchy tests reload each parent after insert
 * before linking children to it, because the path used by the child queries depends on the
 * reloaded state. Group map tests share initCiGroupMapTestEnv, which inserts a group and one map
 * with a single filter, and recoverEnvironment, which removes both.
 */
package com.callaria.coredb.dao.test;

import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.dao.CIGroupDao;
import com.callaria.coredb.entity.CIGroup;
import com.callaria.coredb.entity.CIGroupMap;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class CIGroupDaoTest extends TestCase {
  private CIGroupDao cigroupDao = DaoTestLoader.getCIGroupDao();

  public void insertTest() {
    CIGroup ciGroup = getCiGroupBean();
    // The id is cleared before insert and read back from the object for the delete.
    ciGroup.setId(null);
    cigroupDao.insert(ciGroup);
    cigroupDao.delete(ciGroup.getId());
  }

  public void updateTest() {
    CIGroup ciGroup = getCiGroupBean();
    cigroupDao.insert(ciGroup);
    ciGroup.setName("test_update");
    cigroupDao.update(ciGroup);
    cigroupDao.delete(ciGroup.getId());
  }

  public void queryChildsTest() {
    //插入父CIGroup
    CIGroup ciGroup = getCiGroupBean();
    ciGroup.setName("parentCiGroup");
    cigroupDao.insert(ciGroup);

    //重新加载父CIGroup，主要是获得cigroup的新ID
    ciGroup = cigroupDao.load(ciGroup.getId());

    //插入子CIGroup
    CIGroup childCiGroup = getCiGroupBean();
    childCiGroup.setName("孩子CiGroup");
    childCiGroup.setParent(ciGroup);
    cigroupDao.insert(childCiGroup);

    // Asks for the direct children of the reloaded parent's path; the result is not checked.
    cigroupDao.queryChilds(ciGroup.getPath());

    //删除插入的测试环境数据
    cigroupDao.delete(ciGroup.getId());
    cigroupDao.delete(childCiGroup.getId());
  }

  public void queryAllSubsTest() {
    //插入父CIGroup
    CIGroup ciGroup = getCiGroupBean();
    ciGroup.setName("parentCiGroup");
    cigroupDao.insert(ciGroup);

    //重新加载父CIGroup，主要是获得cigroup的新ID
    ciGroup = cigroupDao.load(ciGroup.getId());

    //插入子CIGroup
    CIGroup childCiGroup = getCiGroupBean();
    childCiGroup.setName("孩子CiGroup");
    childCiGroup.setParent(ciGroup);
    cigroupDao.insert(childCiGroup);

    // The child is reloaded for the same reason as the parent, so the grandchild links to a group
    // with its stored id and path.
    childCiGroup = cigroupDao.load(childCiGroup.getId());

    //插入子类的子CIGroup
    CIGroup grandChildCiGroup = getCiGroupBean();
    grandChildCiGroup.setName("孙子CiGroup");
    grandChildCiGroup.setParent(childCiGroup);
    cigroupDao.insert(grandChildCiGroup);

    // Asks for every group under the parent's path, which spans two levels here.
    cigroupDao.queryAllSubs(ciGroup.getPath());

    cigroupDao.delete(ciGroup.getId());
    cigroupDao.delete(childCiGroup.getId());
    cigroupDao.delete(grandChildCiGroup.getId());
  }

  public void deleteTest() {
    CIGroup cigroup = getCiGroupBean();
    cigroupDao.insert(cigroup);
    cigroupDao.delete(cigroup.getId());
  }

  public void loadTest() {
    CIGroup cigroup = getCiGroupBean();
    cigroupDao.insert(cigroup);
    cigroupDao.load(cigroup.getId());
    cigroupDao.delete(cigroup.getId());
  }

  public void loadByPathTest() {
    CIGroup cigroup = getCiGroupBean();
    cigroupDao.insert(cigroup);

    //cigroup.getPath方法会返回cigroup.id属性，id属性只有重新加载后才能有值
    cigroup = cigroupDao.load(cigroup.getId());

    cigroupDao.loadByPath(cigroup.getPath());
    cigroupDao.delete(cigroup.getId());
  }

  public void queryRootsTest() {
    cigroupDao.queryRoots();
  }

  public void loadGroupMapTest() {
    String[] ids = initCiGroupMapTestEnv();
    // ids[1] holds the group map id produced by the setup insert.
    cigroupDao.loadGroupMap(ids[1]);
    recoverEnvironment(ids[0], ids[1]);
  }

  public void queryGroupMapsTest() {
    String[] ids = initCiGroupMapTestEnv();
    cigroupDao.queryGroupMaps(ids[0]);
    recoverEnvironment(ids[0], ids[1]);
  }

  public void insertGroupMapTest() {
    String[] ids = initCiGroupMapTestEnv();
    // The insert happens in initCiGroupMapTestEnv and the delete in recoverEnvironment, so these
    // two calls cover both operations.
    recoverEnvironment(ids[0], ids[1]);
  }

  public void deleteGroupMapTest() {
    String[] ids = initCiGroupMapTestEnv();
    recoverEnvironment(ids[0], ids[1]);
  }

  public void updateGroupMapTest() {
    String[] ids = initCiGroupMapTestEnv();

    // Replaces the setup's "Switch" filter with one targeting "Router" before the update.
    CIGroupMap.Filter filter = new CIGroupMap.Filter();
    filter.setAnd(false);
    filter.setItems(null);
    filter.setTargetClzCode("Router");
    List<CIGroupMap.Filter> filters = new ArrayList<CIGroupMap.Filter>();
    filters.add(filter);

    CIGroupMap map = cigroupDao.loadGroupMap(ids[1]);
    map.setFilters(filters);
    cigroupDao.updateGroupMap(map);
    recoverEnvironment(ids[0], ids[1]);
  }

  public void queryBaseInstancesTest() {
    String[] ids = initCiGroupMapTestEnv();
    CIGroupMap groupMap = cigroupDao.loadGroupMap(ids[1]);
    List<CIGroupMap> groupMapList = new ArrayList<CIGroupMap>();
    groupMapList.add(groupMap);
    // The loaded map is the only entry in the list, paged with a fresh PageInfoWrapper.
    cigroupDao.queryBaseInstances(groupMapList, null, new PageInfoWrapper(), false);

    recoverEnvironment(ids[0], ids[1]);
  }

  /**
   * Every bean starts with id "ciGroupId" and name "测试"; callers rename it or clear the id as
   * needed.
   */
  private CIGroup getCiGroupBean() {
    CIGroup group = new CIGroup();
    group.setId("ciGroupId");
    group.setName("测试");
    return group;
  }

  /**
   * 初始化插入CiGRoupMap所需要的测试环境数据
   */
  private String[] initCiGroupMapTestEnv() {
    //ids[0]--保存ciGroup的id
    //ids[1]--保存ciGroupMap的id
    String[] ids = new String[2];

    CIGroup ciGroup = getCiGroupBean();
    // The group is inserted first so its id can be put on the map below.
    cigroupDao.insert(ciGroup);

    //准备一个cigroup map的filter
    CIGroupMap.Filter filter = new CIGroupMap.Filter();
    filter.setAnd(false);
    filter.setItems(null);
    filter.setTargetClzCode("Switch");
    List<CIGroupMap.Filter> filters = new ArrayList<CIGroupMap.Filter>();
    filters.add(filter);

    CIGroupMap cigroupMap = new CIGroupMap();
    cigroupMap.setFilters(filters); //设置上述filter
    cigroupMap.setCiGroupId(ciGroup.getId());
    cigroupDao.insertGroupMap(cigroupMap);

    ids[0] = ciGroup.getId();
    // The map id is read after insertGroupMap, so it is whatever the insert left on the object.
    ids[1] = cigroupMap.getId();

    return ids;
  }

  /**
   * 删除测试插入的测试环境数据
   */
  private void recoverEnvironment(String ciGroupId, String ciGroupMapId) {
    // Removes the group first, then the map by its own id.
    cigroupDao.delete(ciGroupId);
    cigroupDao.deleteGroupMap(ciGroupMapId);
  }

}
