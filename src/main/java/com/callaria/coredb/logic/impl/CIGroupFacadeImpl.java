/*
 * Serves navigation tree (CI group) work: node and group map create, read, update and delete
 * through CIGroupDao, instance queries and per-node instance counts, and upkeep of group maps when
 * templates or attributes change. A node's instances come from the group maps gathered by
 * gainGroupMaps. The list queries pass those maps to the DAO directly, and the count queries reach
 * them through two lazily built SelfRefreshCache instances: one for all instances and one for
 * changed real instances. One event listener is registered when the first cache is built, and it
 * clears the matching cache on instance change events. Tree edits and map upkeep clear the
 * instance count cache themselves. The DAO must be injected through setCiGroupDao before any
 * DAO-backed call.
 */
package com.callaria.coredb.logic.impl;

import com.callaria.cmdb.api.client.EventListener;
import com.callaria.cmdb.api.event.Event;
import com.callaria.cmdb.api.event.InstanceChangedEvent;
import com.callaria.cmdb.api.util.CacheManager;
import com.callaria.cmdb.api.util.SelfRefreshCache;
import com.callaria.cmdb.impl.entity.RealInstanceChangedEvent;
import com.callaria.cmdb.impl.logic.EventPublisher;
import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.dao.CIGroupDao;
import com.callaria.coredb.entity.CIGroup;
import com.callaria.coredb.entity.CIGroupMap;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.SearchCondition;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.logic.CIGroupFacade;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.sf.ehcache.Element;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CIGroupFacadeImpl implements CIGroupFacade
{
  /** 公共日志记录器 */
  private final static transient Log logger = LogFactory.getLog(CIGroupFacadeImpl.class);

  /** 配置项导航树下配置项数量缓存 */
  private static final String GROUP_INSTANCE_COUNT_CACHE = "ciGroupInstanceCount";

  /** 配置项导航树下变更资源配置项数量缓存 */
  private static final String GROUP_REAL_INSTANCE_COUNT_CACHE = "ciGroupRealInstanceCount";

  /**
   * Injected by setCiGroupDao; no method here checks it for null.
   */
  private CIGroupDao ciGroupDao = null;

  /**
   * Built on first use by getInstanceCountCache; read by queryNodeInstanceCount and by the clear
   * calls.
   */
  private SelfRefreshCache instanceCountCache;

  /**
   * Double-checked creation under the class lock, so concurrent first callers build one cache; the
   * same lock guards getRealInstanceCountCache.
   */
  private SelfRefreshCache getInstanceCountCache()
  {
    if (instanceCountCache == null)
    {
      synchronized (CIGroupFacadeImpl.class)
      {
        if (instanceCountCache == null)
        {
          instanceCountCache = createCache(GROUP_INSTANCE_COUNT_CACHE, false);
        }
      }
    }
    return instanceCountCache;
  }

  /**
   * Counterpart of instanceCountCache for changed real instances, built with isRealInstance set to
   * true.
   */
  private SelfRefreshCache realInstanceCountCache;

  private SelfRefreshCache getRealInstanceCountCache()
  {
    if (realInstanceCountCache == null)
    {
      synchronized (CIGroupFacadeImpl.class)
      {
        if (realInstanceCountCache == null)
        {
          realInstanceCountCache = createCache(GROUP_REAL_INSTANCE_COUNT_CACHE, true);
        }
      }
    }
    return realInstanceCountCache;
  }

  /**
   * Wraps the named cache with an InstanceCountFactory that computes missing counts, passing the
   * cache's configured time-to-live as the third argument. It is only called inside the class
   * lock, so the listener check below registers exactly one listener, which both caches share.
   */
  private SelfRefreshCache createCache(String cacheName, boolean isRealInstance)
  {
    SelfRefreshCache cache = new SelfRefreshCache(CacheManager.getCache(cacheName),
        new InstanceCountFactory(isRealInstance), CacheManager.getCache(cacheName).getCacheConfiguration()
            .getTimeToLiveSeconds());
    if (listener == null)
    {
      listener = new MyEventListener();
      EventPublisher.getDefault().addEventListener(listener);
    }
    return cache;
  }

  /**
   * Set by createCache; null until a count cache is first built.
   */
  private MyEventListener listener;

  /**
   * Event handling passes false to clear, whereas the data-changing methods of this class pass
   * true.
   */
  private class MyEventListener implements EventListener
  {
    public void handle(Event event)
    {
      if (event instanceof InstanceChangedEvent)
      {
        clearInstanceCache(false);
      }
      else if (event instanceof RealInstanceChangedEvent)
      {
        clearRealInstanceCache(false);
      }
    }
  }

  /**
   * Computes the count for a cache miss. It loads the group named in the key, gathers the group's
   * maps and asks the DAO for a count, with isReal choosing between all instances and changed real
   * instances. A missing group or a group with no maps yields 0 without a DAO call, and any
   * exception is logged and null is returned in place of a count.
   */
  private class InstanceCountFactory implements CacheEntryFactory
  {
    private boolean isReal;

    public InstanceCountFactory(boolean isReal)
    {
      this.isReal = isReal;
    }

    public Object createEntry(Object key) throws Exception
    {
      try
      {
        InstanceCountKey gpKey = (InstanceCountKey) key;
        CIGroup grp = load(gpKey.groupId);
        if (grp == null)
          return 0;
        List<CIGroupMap> maps = gainGroupMaps(new ArrayList<CIGroupMap>(), grp);
        if (maps.isEmpty())
          return 0;
        return ciGroupDao.getNodeInstanceCount(maps, gpKey.cond, isReal);
      }
      catch (Exception e)
      {
        logger.warn(String.format("建立配置项导航节点统计缓存[isReal: %s]项目失败，Key[%s]。错误：%s", isReal, key, e));
        logger.debug("堆栈：", e);
        return null;
      }
    }
  }

  /**
   * Cache Key
   */
  private static class InstanceCountKey
  {
    /**
     * Equality and hashing both use the toString text, so two keys match when the group ids and
     * the conditions' toString texts match; two conditions with equal text share one cache entry.
     */
    private String groupId;
    private SearchCondition cond;
    private String data;

    public InstanceCountKey(String groupId, SearchCondition extCond)
    {
      this.groupId = groupId;
      this.cond = extCond;
    }

    public int hashCode()
    {
      return toString().hashCode();
    }

    public boolean equals(Object obj)
    {
      return toString().equals(obj.toString());
    }

    public String toString()
    {
      // The text is built once and kept; groupId and cond are only set in the constructor, so it
      // stays in step with them. Example: group "g1" with a null condition gives "groupId: g1
      // cond: null".
      if (data == null)
        data = String.format("groupId: %s cond: %s", groupId, cond);
      return data;
    }
  }

  public void setCiGroupDao(CIGroupDao ciGroupDao)
  {
    this.ciGroupDao = ciGroupDao;
  }

  /**
   * clearKey is passed straight to SelfRefreshCache.clear; the event listener passes false and the
   * data-changing methods pass true.
   */
  private void clearInstanceCache(boolean clearKey)
  {
    getInstanceCountCache().clear(clearKey);
  }

  private void clearRealInstanceCache(boolean clearKey)
  {
    getRealInstanceCountCache().clear(clearKey);
  }

  /**
   * 功能：根据配置项导航树的id删除导航树。
   * @param id
   */
  public void delete(String id)
  {
    // Removing a node changes which maps its parent gathers, so the instance count cache is
    // cleared afterwards; only that cache is cleared here.
    ciGroupDao.delete(id);
    clearInstanceCache(true);
  }

  /**
   * 功能：查询出所有的顶端的导航节点，每个顶端以<code>null</code>表示。受允许异常：无
   * @return
   */
  public List<CIGroup> queryRoots()
  {
    return ciGroupDao.queryRoots();
  }

  /**
   * 功能：插入一个导航树节点，通常是子节点，如果顶端节点也应以CIGroup.PARENT_PATH_ROOT_TOKEN做为父路径。
   * 受允许异常：InvalidGroupNameException
   * 否则抛出导航树名字不合法异常提示，如导航树名字中，目前只允许- _ 符合 字母 数字以及中文。
   * @param group
   */
  public void insert(CIGroup grp)
  {
    ciGroupDao.insert(grp);
    clearInstanceCache(true);
  }

  /**
   * 功能：根据导航树的id，加载导航树。受允许异常：无
   * @param id
   * @return
   */
  public CIGroup load(String grpId)
  {
    return ciGroupDao.load(grpId);
  }

  /**
   * 功能：根据路径加载导航树。受允许异常：无。在导航树中路径将唯一标识节点。
   * @param path
   * @return
   */
  public CIGroup loadByPath(String path)
  {
    return ciGroupDao.loadByPath(path);
  }

  /**
   * 功能：根据导航树的路径，查询出所有子树。受允许异常：无。如果找不到子树，则返回空的List，不为null。
   * @param path
   * @return
   */
  public List<CIGroup> queryAllSubs(String path)
  {
    return ciGroupDao.queryAllSubs(path);
  }

  /**
   * 功能：根据路径查询出所有的一层子项。
   * @param path
   * @return
   */
  public List<CIGroup> queryChilds(String path)
  {
    return ciGroupDao.queryChilds(path);
  }

  /**
   * 功能：根据导航树路径更新导航树的描述或其他信息，不允许对导航树的路径、父路径以及子树进行操作，
   * 这些数值将忽略，不会更新到数据库中。受允许异常：CIGroupMapInvalidException。
   * @param group
   */
  public void update(CIGroup grp)
  {
    ciGroupDao.update(grp);
    clearInstanceCache(true);
  }

  /**
   * 功能：根据导航树映射对象的id删除导航映射对象。受允许异常：无。
   * @param rowId
   */
  public void deleteGroupMap(String ciGroupMapId)
  {
    // Map changes made through these single-map methods clear neither cache; the
    // updateCiGroupMapOn methods clear once after their batch.
    ciGroupDao.deleteGroupMap(ciGroupMapId);
  }

  /**
   * 功能：插入一个导航树映射对象。如果是映射到某个类，则是实例类映射；如果是路径，目前直接忽略路径的CI
   * 搜索功能，仅作导航树结构。受允许异常：CIGroupMapInvalidException。如果是插入路径，可以插入存在的路径，不存在的路径一样
   * 可以这样，这是允许，没必要作树节点的CI映射限制 。
   * @param map
   */
  public void insertGroupMap(CIGroupMap ciGroupMap)
  {
    ciGroupDao.insertGroupMap(ciGroupMap);
  }

  /**
   * 功能：加载一个导航树映射对象。受允许异常：无。
   * @param id
   * @return
   */
  public CIGroupMap loadGroupMap(String id)
  {
    return ciGroupDao.loadGroupMap(id);
  }

  /**
   * 功能：查询出某个导航树的所有映射对象。受允许异常：无。
   * @param ciGroupId
   * @return
   */
  public List<CIGroupMap> queryGroupMaps(String ciGroupId)
  {
    return ciGroupDao.queryGroupMaps(ciGroupId);
  }

  /**
   * 功能：更新一个导航树映射对象。受允许异常：CIGroupMapInvalidException。不允许修改错误的类模板，即不存在的类模板
   * @param map
   */
  public void updateGroupMap(CIGroupMap ciGroupMap)
  {
    ciGroupDao.updateGroupMap(ciGroupMap);
  }

  /**
   * 功能：查询出对应导航树下的CI实例。受允许异常：无。
   * @param ciGroupId
   * 不允许为空，若为空则抛WARN
   * 若导航节点对应没有CI映射关系，则返回size为0的集合，但不为null
   * @param pageInfo可以为null
   * @return
   */
  public List<Instance> queryCiInstances(String ciGroupId, SearchCondition cond, PageInfoWrapper p)
  {
    // A blank id returns an empty list with a warning and never reaches the DAO.
    if (StringUtil.isNullOrBlank(ciGroupId))
    {
      logger.warn("查询导航树下配置项时，导航节点Id不能为空！");
      return Collections.<Instance>emptyList();
    }
    // An unknown id loads null, which gainGroupMaps turns into an empty list, so an empty list is
    // returned.
    CIGroup grp = load(ciGroupId);
    List<CIGroupMap> maps = gainGroupMaps(new ArrayList<CIGroupMap>(), grp);
    if (maps.size() == 0)
      return Collections.EMPTY_LIST;
    // A null page falls back to PageInfoWrapper.DEF_NONE_PAGED before the DAO call.
    if (p == null)
      p = PageInfoWrapper.DEF_NONE_PAGED;
    return ciGroupDao.queryBaseInstances(maps, cond, p, false);
  }

  /**
   * 功能：查询出对应导航树下的CI实例。受允许异常：无。
   * @param ciGroupId
   * 不允许为空，若为空则抛WARN
   * 若导航节点对应没有CI映射关系，则返回size为0的集合，但不为null
   * @param pageInfo可以为null
   * @return
   */
  public List<Instance> queryChangedRealCiInstances(String ciGroupId, SearchCondition cond, PageInfoWrapper p)
  {
    if (StringUtil.isNullOrBlank(ciGroupId))
    {
      logger.warn("查询导航树下配置项时，导航节点Id不能为空！");
      return Collections.<Instance>emptyList();
    }
    CIGroup grp = load(ciGroupId);
    List<CIGroupMap> maps = gainGroupMaps(new ArrayList<CIGroupMap>(), grp);
    if (maps.size() == 0)
      return Collections.EMPTY_LIST;
    if (p == null)
      p = PageInfoWrapper.DEF_NONE_PAGED;
    // Same steps as queryCiInstances; only the final flag differs, and true selects changed real
    // instances, as in the real count cache.
    return ciGroupDao.queryBaseInstances(maps, cond, p, true);
  }

  /**
   * 查询导航节点下的配置项实例数统计
   * 当extCond为null时，不对给予Null返回
   * 若导航节点对应没有CI映射关系，则返回0
   * 若没有实例返回0
   */
  public int queryNodeInstanceCount(String ciGroupId, SearchCondition extCond)
  {
    // The count comes from the cache keyed by group id and condition; a missing element gives 0.
    Element result = getInstanceCountCache().get(new InstanceCountKey(ciGroupId, extCond));
    return result == null ? 0 : (Integer) result.getValue();
  }

  /**
   * 查询导航节点下的变更资源配置项实例数统计
   * 当extCond为null时，不对给予Null返回
   * 若导航节点对应没有CI映射关系，则返回0
   * 若没有实例返回0
   */
  public int queryNodeChangedRealInstanceCount(String ciGroupId, SearchCondition extCond)
  {
    // Same as queryNodeInstanceCount, but read from the real instance count cache.
    Element result = getRealInstanceCountCache().get(new InstanceCountKey(ciGroupId, extCond));
    return result == null ? 0 : (Integer) result.getValue();
  }

  /**
   * Depth-first collection into mapList. A node with its own map contributes that map and its
   * children are not visited, while a node without one contributes what its direct children yield.
   * Example: A has no map, its child B has m1 and its child C has none, and C's child D has m2, so
   * the result is [m1, m2]. A null group adds nothing.
   */
  private List<CIGroupMap> gainGroupMaps(List<CIGroupMap> mapList, CIGroup ciGroup)
  {
    if (ciGroup == null)
      return mapList;
    CIGroupMap map = ciGroup.getGroupMap();
    if (map == null)
    {
      for (CIGroup group : queryChilds(ciGroup.getPath()))
      {
        gainGroupMaps(mapList, group);
      }
    }
    else
      mapList.add(map);
    return mapList;
  }

  /**
   * 查询某些类编码所对应的模板类中最近的一个共同父类
   */
  public String queryBaseClzCode(String[] clzCodes)
  {
    // Null or empty input returns "Object" without loading any template.
    if (clzCodes == null || clzCodes.length == 0)
      return "Object";
    TempletFacade tf = CoreDBFactory.getInstance().getTempletFacade();
    List<String[]> paths = new ArrayList<String[]>(clzCodes.length);
    // 包含自身路径的所有父类，按从上到下的方式排列
    for (String clzCode : clzCodes)
    {
      // Codes with no template or no path are skipped; if every code is skipped, the empty list
      // yields "Object".
      Templet tpl = tf.loadTempletByCode(clzCode);
      if (tpl == null || tpl.getPath() == null)
        continue;
      paths.add(tpl.getPath().split("/"));
    }

    return getNearestParFromPath(paths);
  }

  /**
   * 从多个路径中获取最近分支的父类路径
   * 格式大概是这样： ［０］［Object，Host］，　［１］［null，VMWare］，［２］［null，null，ESX］
   * 如果有多个路径，则从某个节点直到最小分支的期间的数量在同一位置为１时，取其字段
   */
  private static String getNearestParFromPath(List<String[]> allPaths)
  {
    // A list whose get appends an empty set when the index reaches the size, creating one set per
    // path depth on demand; one add is enough because indexes are reached in increasing order from
    // 0.
    final List<HashSet<String>> paths = new ArrayList<HashSet<String>>()
    {
      public HashSet<String> get(int index)
      {
        if (index >= size())
        {
          add(new HashSet<String>());
        }
        return super.get(index);
      };
    };

    // Only depths present in every path are compared, so the scan stops at the length of the
    // shortest path.
    int shortestPath = Integer.MAX_VALUE;
    for (String[] path : allPaths)
    {
      if (shortestPath > path.length)
        shortestPath = path.length;

      for (int i = 0; i < path.length; i++)
        paths.get(i).add(path[i]);
    }

    // Walks down the depths while all paths share a single segment and keeps the last such
    // segment. Example: Object/Host/VMWare and Object/Host/Linux give the sets {Object}, {Host}
    // and {VMWare, Linux}, so the result is Host. With no paths, depth 0 gets an empty set, the
    // loop breaks at once and "Object" is returned.
    String nearestParCode = "Object";
    for (int i = 0; i < shortestPath; i++)
    {
      HashSet<String> set = paths.get(i);
      if (set.size() != 1)
        break;
      nearestParCode = set.iterator().next();
    }
    return nearestParCode;
  }

  public void changeParentPath(String ciGroupPath, String newParentPath)
  {
    // A blank path only logs a warning; the DAO is not called.
    if (StringUtil.isNullOrBlank(ciGroupPath))
      logger.warn(String.format("导航节点的path：%s不能为空！", ciGroupPath));
    else
      ciGroupDao.changeParentPath(ciGroupPath, newParentPath);
  }

  /**
   * 删除模板后对已有模板失效导航树属性进行更新
   * 如果会造成导航树的指向失效，则修改此导航树
   * 如果会造成导航树的过滤器内容变为空，则删除该导航树
   */
  public void updateCiGroupMapOnDeleteTemplet(String templetCode)
  {
    // Scans every group map and skips maps without filters; templetCode must be non-null, because
    // equals is called on it.
    List<CIGroupMap> allMaps = ciGroupDao.queryAllGroupMaps();
    for (CIGroupMap cgm : allMaps)
    {
      List<CIGroupMap.Filter> filterList = cgm.getFilters();
      List<CIGroupMap.Filter> newFilterList = new ArrayList<CIGroupMap.Filter>();
      boolean needUpdate = false;
      if (filterList == null)
        continue;
      for (CIGroupMap.Filter ft : filterList)
      {
        String code = ft.getTargetClzCode();
        if (templetCode.equals(code))
        {
          needUpdate = true;
          continue;
        }

        // Filters aimed at the deleted template code are dropped by case-sensitive match, and the
        // rest are kept in their original order.
        newFilterList.add(ft);
      }

      if (needUpdate)
      {
        // A map left with no filters is deleted; otherwise it gets the reduced list and is saved.
        // Maps with no matching filter are not written.
        if (newFilterList.size() == 0)
        {
          deleteGroupMap(cgm.getId());
        }
        else
        {
          cgm.resetFilters(newFilterList);
          updateGroupMap(cgm);
        }
      }
    }
    // Cleared once after all maps are processed, because the map helpers called above do not clear
    // it.
    this.clearInstanceCache(true);
  }

  /**
   * 更新模板类编码后对已有模板失效导航树属性进行更新
   */
  public void updateCiGroupMapOnModifyTempletCode(String oldTempletCode, String newTempletCode)
  {
    List<CIGroupMap> allMaps = ciGroupDao.queryAllGroupMaps();
    for (CIGroupMap cgm : allMaps)
    {
      List<CIGroupMap.Filter> filterList = cgm.getFilters();
      boolean needUpdate = false;
      if (filterList == null)
        continue;
      // Matching filters are retargeted in place on the loaded list, so the saved map carries the
      // new code.
      for (CIGroupMap.Filter ft : filterList)
      {
        String code = ft.getTargetClzCode();
        if (oldTempletCode.equals(code))
        {
          ft.setTargetClzCode(newTempletCode);
          needUpdate = true;
        }
      }

      if (needUpdate)
      {
        if (filterList.size() == 0)
        {
          deleteGroupMap(cgm.getId());
        }
        else
        {
          // The base class code is reset, and reCalculatXml is called only after the filter edits,
          // so the recalculation runs on the edited filters before updateGroupMap saves the map.
          cgm.setBaseClzCode(null);
          cgm.reCalculatXml();
          updateGroupMap(cgm);
        }
      }
    }
    this.clearInstanceCache(true);
  }

  /**
   * 删除属性后对导航树的过滤内容进行更新，如该属性为过滤内容的一项，删除后如过滤内容变为空，则删除导航树
   */
  public void updateCiGroupMapOnDeleteAttribute(String attrId)
  {
    List<CIGroupMap> allMaps = ciGroupDao.queryAllGroupMaps();
    for (CIGroupMap cgm : allMaps)
    {
      List<CIGroupMap.Filter> filterList = cgm.getFilters();
      boolean needUpdate = false;
      if (filterList == null)
        continue;
      // Filters with no items are skipped. The attribute id is matched ignoring case, and each
      // remaining filter's items are replaced by the kept ones even when nothing was removed.
      for (CIGroupMap.Filter ft : filterList)
      {
        List<CIGroupMap.FilterItem> items = ft.getItems();
        if (items == null || items.size() == 0)
          continue;

        List<CIGroupMap.FilterItem> newItems = new ArrayList<CIGroupMap.FilterItem>();
        for (CIGroupMap.FilterItem item : items)
        {
          if (attrId.equalsIgnoreCase(item.getTargetPropId()))
          {
            needUpdate = true;
          }
          else
            newItems.add(item);
        }
        ft.resetItems(newItems);
      }

      // Only maps in which an item was removed are recalculated and saved.
      if (needUpdate)
      {
        if (filterList.size() == 0)
        {
          deleteGroupMap(cgm.getId());
        }
        else
        {
          cgm.reCalculatXml();
          updateGroupMap(cgm);
        }
      }
    }
    this.clearInstanceCache(true);
  }
}
