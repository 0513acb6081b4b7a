/*
 * Carries out instance-level work on top of InstanceDao. It batch-resets identifiers and display
 * names page by page for each templet, and loads instances by id in slices of 1000, then expands
 * them into full instances grouped by templet. It also turns slash-separated attribute paths into
 * nested SQL over res_inst_ and res_reference tables, decides whether an instance may change
 * templet, gathers cascade-affected instances recursively, and builds filter SQL from a
 * SearchCondition. Templets come from the TempletFacade behind CoreDBFactory, and several queries
 * hand their SQL filter to the DAO by writing it onto that Templet with setExtQuerySql. Both DAOs
 * must be injected through the setters before use, and the two cascade methods share a visited-id
 * list kept by InstanceLogicHelper.
 */
package com.callaria.coredb.logic.internal;

import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.dao.InstanceDao;
import com.callaria.coredb.dao.TempletReferenceRelationDao;
import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.ImpactType;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.SearchCondition;
import com.callaria.coredb.entity.SearchConditionItem;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.entity.impl.AttributeBean;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.integrity.CascadeAuditMgr;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.integrity.entity.Keys;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.model.upgrade.Unit;
import com.callaria.coredb.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no state of its own beyond the two injected DAO references, so its behaviour depends on
 * the DAO, the facade and the helper classes it calls.
 */
public class InstanceLogic {
    private static final transient Log logger = LogFactory
            .getLog(InstanceLogic.class);

    /**
     * Stays null until setInstanceDao runs; the methods that query instances dereference it
     * without a check.
     */
    private InstanceDao instanceDao = null;

    /**
     * Used only by dealRelationPath, both for the templet reference map and for running the
     * generated path SQL.
     */
    private TempletReferenceRelationDao templetReferenceRelationDao;

    public void setInstanceDao(InstanceDao instanceDao) {
        this.instanceDao = instanceDao;
    }

    /**
     * Looks the facade up through the CoreDBFactory singleton on each call instead of caching it
     * in a field.
     */
    public TempletFacade getTempletFacade() {
        return CoreDBFactory.getInstance().getTempletFacade();
    }

    public void updateIdentifierReset(String clzId, boolean manualIdentifierReset) {
        List<Templet> tpls = new ArrayList<Templet>();
        if (StringUtils.isNotEmpty(clzId))
            tpls.add(getTempletFacade().loadTemplet(clzId));
        else
            tpls = getTempletFacade().selectTemplet(null);

        // One condition object serves all templets; only its templet is swapped at the start of
        // each templet's pass.
        Instance cond = new InstanceBean();

        int pageSize = 200;
        for (Templet tpl : tpls) {
            // Templets whose code is "object", in any letter case, are never reset.
            if ("object".equalsIgnoreCase(tpl.getCode()))
                continue;
            // isReal is false here, so the count and the automatic-mode page loads go through the
            // non-real DAO queries.
            boolean isReal = false;
            long count = 0;
            // The total is read from the first value of the returned map and stays 0 when the map
            // is empty; it only feeds the progress percentage.
            Map<String, Integer> result = instanceDao.queryInstanceCountByTypeAndQuery(tpl, null, isReal);
            if (result.size() > 0)
                count = result.values().iterator().next();
            long index = 0;
            long lastTime = 0;
            long start = System.currentTimeMillis();
            cond.setTemplet(tpl);
            int page = 0;
            // Pages of 200 are read until a page is null, empty or short. For 450 instances, pages
            // 0, 1 and 2 return 200, 200 and 50, and the short third page ends the loop.
            while (true) {
                List<Instance> insts = null;
                if (!manualIdentifierReset) {
                    insts = isReal ? instanceDao.loadRealAutoGenIdentifierInsts(tpl, new PageInfoWrapper(page, pageSize))
                            : instanceDao.loadAutoGenIdentifierInsts(tpl, new PageInfoWrapper(page, pageSize));
                } else {
                    insts = instanceDao.selectSelfInstance(cond, new PageInfoWrapper(page, pageSize), false, isReal);
                }
                if (insts == null || insts.size() == 0)
                    break;
                for (Instance inst : insts) {
                    if (inst.isDisplayNameAutoGen()) {
                        String oriIdentifier = inst.getIdentifier();
                        if (oriIdentifier != null) {
                            inst.setIdentifier(null);
                            if (oriIdentifier.equals(inst.getIdentifier()))
                                continue;
                        }
                    } else {
                        if (!manualIdentifierReset)
                            continue;
                        inst.setIdentifier(null);
                    }
                    try {
                        // A failed update logs the instance id and rethrows, so the remaining
                        // instances and templets are not processed.
                        instanceDao.updateIdentifier(inst);
                    } catch (RuntimeException ex) {
                        logger.warn(new StringBuilder("重置配置项:").append(inst.getId())
                                .append("标识符时捕获到异常").toString());
                        if (logger.isDebugEnabled())
                            logger.debug(ex);
                        throw (ex);
                    }
                    index++;
                    long now = System.currentTimeMillis();
                    // Progress is logged at most once every 10 seconds; lastTime starts at 0, so
                    // the first processed instance always logs. With index 300, count 1200 and 30
                    // seconds elapsed, it reports 25% [300/1200] at a rate of 10.0/s.
                    if (now - lastTime > 10000) {
                        int percent = (int) (index * 100.0 / count);
                        logger.info(String.format("资源类型[%s]唯一标示符更新进度：%d%% [%d/%d] 已耗时：%s 速率：%.1f/s", tpl.getCode(), percent, index, count, Unit.ms.formatPrefer(now - start), index / ((now - start) / 1000.0)));
                        lastTime = now;
                    }
                }
                if (insts.size() < pageSize)
                    break;
                page++;
            }
            long now = System.currentTimeMillis();
            // Logs a per-templet summary using the same percentage and rate formulas as the
            // progress lines.
            int percent = (int) (index * 100.0 / count);
            logger.info(String.format("资源类型[%s]唯一标示符更新完成：%d%% [%d/%d] 已耗时：%s 速率：%.1f/s", tpl.getCode(), percent, index, count, Unit.ms.formatPrefer(now - start), index / ((now - start) / 1000.0)));
        }
    }

    /**
     * Uses the same templet selection, skipping, paging and logging as updateIdentifierReset. The
     * difference is that every loaded instance has its display name cleared and written, with no
     * comparison first. Automatic mode uses loadAutoGenDisplayNameInsts, and manual mode uses
     * every own instance of the templet.
     */
    public void updateDisplayNameReset(String clzId, boolean manualDisplayNameReset) {
        List<Templet> tpls = new ArrayList<Templet>();
        if (StringUtils.isNotEmpty(clzId))
            tpls.add(getTempletFacade().loadTemplet(clzId));
        else
            tpls = getTempletFacade().selectTemplet(null);

        Instance cond = new InstanceBean();

        int pageSize = 200;
        for (Templet tpl : tpls) {
            if ("object".equalsIgnoreCase(tpl.getCode()))
                continue;
            boolean isReal = false;
            long count = 0;
            Map<String, Integer> result = instanceDao.queryInstanceCountByTypeAndQuery(tpl, null, isReal);
            if (result.size() > 0)
                count = result.values().iterator().next();
            long index = 0;
            long lastTime = 0;
            long start = System.currentTimeMillis();
            cond.setTemplet(tpl);
            int page = 0;
            while (true) {
                List<Instance> insts = null;
                if (!manualDisplayNameReset) {
                    insts = instanceDao.loadAutoGenDisplayNameInsts(tpl, new PageInfoWrapper(page, pageSize), isReal);
                } else {
                    insts = instanceDao.selectSelfInstance(cond, new PageInfoWrapper(page, pageSize), false, isReal);
                }
                if (insts == null || insts.isEmpty())
                    break;
                for (Instance inst : insts) {
                    // Clearing before the write is what triggers regeneration; unlike the
                    // identifier reset, no instance is skipped here.
                    inst.setDisplayName(null);
                    try {
                        instanceDao.updateDisplayName(inst);
                    } catch (RuntimeException ex) {
                        logger.warn(new StringBuilder("重置配置项:").append(inst.getId())
                                .append("标识符时捕获到异常").toString());
                        if (logger.isDebugEnabled())
                            logger.debug(ex);
                        throw (ex);
                    }
                    index++;
                    long now = System.currentTimeMillis();
                    if (now - lastTime > 10000) {
                        int percent = (int) (index * 100.0 / count);
                        logger.info(String.format("资源类型[%s]显示名更新进度：%d%% [%d/%d] 已耗时：%s 速率：%.1f/s", tpl.getCode(), percent, index, count, Unit.ms.formatPrefer(now - start), index / ((now - start) / 1000.0)));
                        lastTime = now;
                    }

                }
                if (insts.size() < pageSize)
                    break;
                page++;
            }
            long now = System.currentTimeMillis();
            int percent = (int) (index * 100.0 / count);
            logger.info(String.format("资源类型[%s]显示名更新完成：%d%% [%d/%d] 已耗时：%s 速率：%.1f/s", tpl.getCode(), percent, index, count, Unit.ms.formatPrefer(now - start), index / ((now - start) / 1000.0)));
        }
    }

    /**
     * Returns simple instances straight from the DAO when simpleInstance is true. Otherwise it
     * groups them by templet id and reloads them as full instances through queryInstanceByTemplet.
     * Null or empty ids give an empty list.
     */
    public List<Instance> queryInstance(List<String> ids, boolean isReal,
                                        boolean simpleInstance) {
        if (ids == null || ids.isEmpty())
            return Collections.emptyList();

        List<Instance> simpleInstances = new ArrayList<Instance>();
        // Larger id lists are sent in slices of 1000. For 2500 ids, (2500+999)/1000 = 3 slices
        // cover [0,1000), [1000,2000) and [2000,2500).
        if (ids.size() > 1000) {
            int totalPageCount = (ids.size() + 999) / 1000;
            for (int i = 0; i < totalPageCount; i++) {
                List<Instance> insts = null;
                if (isReal) {
                    insts = instanceDao.selectSimpleRealInstance(ids.subList(
                            i * 1000, Math.min((i + 1) * 1000, ids.size())));
                } else {
                    insts = instanceDao.selectSimpleInstance(ids.subList(
                            i * 1000, Math.min((i + 1) * 1000, ids.size())));
                }
                // A slice that yields no rows makes the whole method return an empty list,
                // discarding rows gathered from earlier slices.
                if (insts == null || insts.size() == 0)
                    return Collections.emptyList();
                simpleInstances.addAll(insts);
            }
        } else {
            List<Instance> insts = isReal ? instanceDao
                    .selectSimpleRealInstance(ids) : instanceDao
                    .selectSimpleInstance(ids);
            if (insts == null || insts.isEmpty())
                return Collections.emptyList();
            simpleInstances.addAll(insts);
        }

        // 当可以直接返回时
        if (simpleInstance)
            return simpleInstances;

        // 将实例根据类型聚合
        Map<String, List<String>> instMap = new HashMap<String, List<String>>();
        // Builds the templet id → instance ids map, so each templet needs one full query per slice
        // of 1000 ids.
        for (Instance inst : simpleInstances) {
            List<String> tempList = instMap.get(inst.getTemplet().getId());
            if (tempList == null) {
                tempList = new ArrayList<String>();
                instMap.put(inst.getTemplet().getId(), tempList);
            }
            tempList.add(inst.getId());
        }

        // 查询数据，返回实例
        List<Instance> resultList = new ArrayList<Instance>();
        // Results are appended in HashMap iteration order, not in the order of the incoming ids.
        // Templets whose query finds nothing add nothing.
        for (Iterator<Map.Entry<String, List<String>>> it = instMap.entrySet()
                .iterator(); it.hasNext(); ) {
            Map.Entry<String, List<String>> entry = it.next();
            String templetId = entry.getKey();
            List<String> idList = entry.getValue();
            Templet templet = CoreDBFactory.getInstance().getTempletFacade()
                    .loadTemplet(templetId);
            List<Instance> instsList = queryInstanceByTemplet(templet, idList,
                    isReal);
            if (instsList == null || instsList.isEmpty())
                continue;
            resultList.addAll(instsList);
        }

        return resultList;
    }

    /**
     * 根据类型查询配置项
     */
    private List<Instance> queryInstanceByTemplet(Templet templet,
                                                  List<String> ciIdList, boolean isReal) {
        // Loads full instances of one templet whose resourceId is in the given list. Returns an
        // empty list for a null templet, a templet with a null id, or no ids.
        List<Instance> resultList = new ArrayList<Instance>();
        if (templet == null || templet.getId() == null || ciIdList == null
                || ciIdList.isEmpty())
            return Collections.emptyList();

        Instance inst = new InstanceBean();
        inst.setTemplet(templet);

        // Lists above 1000 ids are cut into slices of at most 1000 and fed back into this method,
        // so every nested call takes the single-query path below.
        if (ciIdList.size() > 1000) {
            int totalPageCount = (ciIdList.size() + 999) / 1000;
            for (int i = 0; i < totalPageCount; i++) {
                List<String> tempList = ciIdList.subList(i * 1000, Math.min((i + 1)
                        * 1000, ciIdList.size()));
                List<Instance> instList = queryInstanceByTemplet(templet,
                        tempList, isReal);
                if (instList == null || instList.isEmpty())
                    continue;
                resultList.addAll(instList);
            }
            return resultList;
        }

        // For ids a and b the filter reads "resourceId in('a','b') ". It is set on the templet
        // itself, which is how the DAO receives it through inst, so that templet keeps this filter
        // after the call.
        String extQuerySql = new StringBuilder("resourceId in(").append(
                joinCiIds(ciIdList)).append(") ").toString();
        templet.setExtQuerySql(extQuerySql);
        // Page 0 with size 1000 matches the slice limit, so a single page covers every id in the
        // list.
        if (isReal) {
            resultList = instanceDao.selectRealInstance(inst,
                    new PageInfoWrapper(0, 1000), false);
        } else
            resultList = instanceDao.selectInstance(inst,
                    new PageInfoWrapper(0, 1000), false);

        return resultList;
    }

    /**
     * Each path has the form startTempletCode/hop/.../attrCode. The first segment must be a known
     * templet code and the last segment names the attribute to read; paths with one segment are
     * rejected. The result maps each reached instance to its matching attribute values, keyed by
     * the path text that reached them.
     */
    public Map<Instance, Map<String, AttributeValue>> dealRelationPath(
            String objId, String[] attrItemCodePaths) {
        if (StringUtils.isEmpty(objId) || attrItemCodePaths == null
                || attrItemCodePaths.length == 0) {
            return Collections.emptyMap();
        }
        Map<Instance, Map<String, AttributeValue>> retAttrMap = new HashMap<Instance, Map<String, AttributeValue>>();

        // 所有类型引关系的K-V数据，为了以后的 path路径节点之间的引用关系
        Map<String, String> templateRelation = templetReferenceRelationDao
                .getTemplateRelations();

        // These three lists must stay index-aligned, because the later loop reads all three by the
        // same position.
        List<String> sqlList = new ArrayList<String>(); // 要执行的语句
        List<String> lastPathCodeList = new ArrayList<String>(); // 每条sql语句对应的属性项的名字
        List<String> realPathList = new ArrayList<String>(); // 真实的路径

        // 根据路径，查找相应的值；错误的路径不生成查询语句
        pathLoop:
        for (int i = 0; i < attrItemCodePaths.length; i++) {
            String relationStr = attrItemCodePaths[i];
            // The path is added before validation and removed again on each rejection, which keeps
            // realPathList aligned with sqlList.
            realPathList.add(relationStr);
            String[] relationArray = relationStr.split("/");

            // 起始对象的类型必须是已存在的配置项类型
            if (getTempletFacade().loadTempletByCode(relationArray[0]) == null) {
                logger.warn("wrong path is found: can't find the templet \""
                        + relationArray[0] + "\"");
                logger.warn("wrong path is found: path is \""
                        + relationStr + "\"");
                realPathList.remove(realPathList.size() - 1); // 移除 错误的路径，方便以后对应得到 结果为空的路径
                continue;
            }

            String currentTable = null;
            String preTableString = null;
            String currentColumn = null;

            // 第一段为起始对象的类型
            currentTable = "res_inst_" + relationArray[0];
            // The starting set is the single row whose id equals objId; single quotes in objId are
            // doubled so the value stays inside the SQL literal.
            preTableString = "select * from res_inst_" + relationArray[0]
                    + " where id='" + StringUtils.replace(objId, "'", "''") + "'";

            // 数组元素都包含在路径中，查询的时候还需要查询一次
            if (relationArray.length > 1) {
                String sql = null;
                // 判断除最后一个属性项名字
                for (int j = 1; j < relationArray.length - 1; j++) {
                    // A segment with no dot, or with a dot only at its first position, is treated
                    // as a forward reference column on the current table.
                    if (relationArray[j].indexOf(".") <= 0) {
                        currentColumn = relationArray[j];

                        // 从所有的关系中寻找该路径的真实关系
                        String key = currentTable.substring(currentTable
                                .lastIndexOf("_") + 1)
                                + "." + currentColumn;
                        // 避免出现空的路径，如果出现这样的直接忽略掉
                        if (!templateRelation.containsKey(key)) {
                            logger.warn("wrong path is found: can't find the key \""
                                    + key + "\"");
                            logger.warn("wrong path is found: path is \""
                                    + relationStr + "\"");
                            realPathList.remove(realPathList.size() - 1); // 移除 错误的路径，方便以后对应得到 结果为空的路径
                            continue pathLoop;
                        }
                        String value = templateRelation.get(key);
                        currentTable = "res_inst_" + value;

                        // Forward hop: selects the target table's rows whose id is among the
                        // res_reference targetid values of the previous set's column values, then
                        // wraps that as the new previous set.
                        sql = " select * from " + currentTable + " where "
                                + currentTable
                                + ".id in(select targetid from res_reference where id in(select "
                                + currentColumn + " from (" + preTableString
                                + ")))";
                        preTableString = sql;
                    } else {
                        // 中间结点里面包含引用列 比如port/port.id
                        String[] tempArray = relationArray[j].split("\\.");
                        if (!StringUtils.isNotEmpty(tempArray[0])
                                || !StringUtils.isNotEmpty(tempArray[1])) {
                            logger.warn("wrong expression of path: \""
                                    + relationStr + "\"");
                            realPathList.remove(realPathList.size() - 1); // 移除
                            // 错误的路径，方便以后对应得到
                            // 结果为空的路径
                            continue pathLoop;
                        }
                        // 避免出现空的路径，如果出现这样的直接忽略掉
                        if (!templateRelation.containsKey(relationArray[j])) {
                            logger.warn("wrong path is fonund: can't find the key \""
                                    + relationArray[j]
                                    + "\" place check the reference is exists");
                            realPathList.remove(realPathList.size() - 1); // 移除
                            // 错误的路径，方便以后对应得到
                            // 结果为空的路径
                            continue pathLoop;
                        }

                        // Here the whole dotted segment must itself be a key in templateRelation,
                        // but its value is not used; the table is taken from the text before the
                        // dot.
                        currentTable = "res_inst_" + tempArray[0];
                        currentColumn = tempArray[1];
                        sql = "select * from " + currentTable + " where "
                                + currentTable
                                + "."
                                + currentColumn
                                + " in (select id from res_reference where targetId"
                                + " in (select id from (" + preTableString
                                + ")))";
                        preTableString = sql;
                    }
                }
                // The last built query is stored, and the final path segment becomes the attribute
                // code to pick from its results.
                sqlList.add(preTableString);
                lastPathCodeList.add(relationArray[relationArray.length - 1]);
            } else {
                logger.warn("A wrong path is fond: \"" + relationStr
                        + "\" place check it right");
                realPathList.remove(realPathList.size() - 1); // 移除
                // 错误的路径，方便以后对应得到
                // 结果为空的路径
            }
        }

        // 查询对应的属性
        int count = -1;
        for (String s : sqlList) {
            count++;
            List<Instance> list = templetReferenceRelationDao
                    .getAssociatedInstance(s);
            List<String> ids = new ArrayList<String>();
            for (Instance ins : list) {
                ids.add(ins.getId());
            }
            // The ids found by the path SQL are reloaded as full instances, so their attribute
            // values are available for matching.
            list = queryInstance(ids, false, false);
            for (Instance obj : list) {
                List<AttributeValue> attrValues = obj.getAttributeValues();
                for (AttributeValue attrValue : attrValues) {
                    // Keeps only attribute values whose code equals the path's last segment. An
                    // instance reached by several paths gathers one entry per path, and that
                    // merging depends on how Instance defines equals and hashCode.
                    if (attrValue.getAttribute().getCode()
                            .equals(lastPathCodeList.get(count))) {
                        if (retAttrMap.containsKey(obj)) {
                            Map<String, AttributeValue> codeAttrValueMap = retAttrMap
                                    .get(obj);
                            codeAttrValueMap.put(realPathList.get(count),
                                    attrValue);
                        } else {
                            Map<String, AttributeValue> codeAttrValueMap = new HashMap<String, AttributeValue>();
                            codeAttrValueMap.put(realPathList.get(count),
                                    attrValue);
                            retAttrMap.put(obj, codeAttrValueMap);
                        }
                    }
                }
            }
        }
        return retAttrMap;
    }

    /**
     * Returns 0 when the instance's templet code equals the target's. It returns 1 when either
     * templet has no Keys from RuleMgr or the two Keys differ, and 2 when both have equal Keys.
     * Templets are compared by code, not by id.
     */
    public int isTransfer(String instanceId, String targetTempletId) {
        Instance sourceInstance = ThreadLocalInstanceHelper
                .loadInstanceInThreadLocal(instanceId);

        Templet targetTemplet = getTempletFacade().loadTemplet(targetTempletId);
        // 原类型和目标类型相同，返回0
        if (sourceInstance.getTempletCode().equals(targetTemplet.getCode()))
            return 0;
        // 如果无法获得类型KEY则表明非兄弟类型，不能互相换，返回1
        Keys sourceKeys = RuleMgr.getInstance().getTempletKeys(
                sourceInstance.getTempletCode());
        if (sourceKeys == null)
            return 1;
        Keys targetKey = RuleMgr.getInstance().getTempletKeys(
                targetTemplet.getCode());
        if (targetKey == null)
            return 1;

        // 如果KEY一致则为兄弟类型，返回2，否则返回1
        if (sourceKeys.equals(targetKey))
            return 2;
        else
            return 1;
    }

    /**
     * Each DAO row is a comma-separated record with at least four fields: direction, an attribute
     * passed to CascadeAuditMgr, the identifier to report, and the next instance id to follow.
     * When the attribute's cascade flag for that direction holds, the identifier is added and the
     * method recurses on the next id. Results come out depth-first: each identifier followed by
     * those reached through it.
     */
    public List<String> selectCascadeCiIdentifiersOfnew(String instanceId,
                                                        String rootCiId) {
        List<String> resultList = new LinkedList<String>();
        List<String> tempList = instanceDao
                .selectRelationalCiIdentifiersOfnew(instanceId);
        if (tempList.isEmpty())
            return resultList;
        else {
            // Walks the rows from last to first, removing each one as it goes.
            for (int i = tempList.size() - 1; i >= 0; i--) {
                String s = tempList.remove(i);
                String[] arr = s.split(",");
                List<String> cascadeAuditInstance = InstanceLogicHelper
                        .getCascadeAuditInstance();
                // 根节点不做校验
                if (arr[3].equals(rootCiId))
                    cascadeAuditInstance.add(arr[3]);
                else {
                    // Any id already on the shared visited list is skipped, which stops cycles: in
                    // A→B→A the second visit to A ends at once. Entries stay on the list after
                    // return.
                    if (cascadeAuditInstance.contains(arr[3]))
                        continue;
                    InstanceLogicHelper.addCascadeAuditInstance(arr[3]);
                    // Rows with a direction other than "forward" or "reverse" are marked visited
                    // but add nothing to the result.
                    if ("forward".equals(arr[0])) {
                        if (CascadeAuditMgr.isAttributeCascadeAudit(arr[1])) {
                            resultList.add(arr[2]);
                            List<String> subList = selectCascadeCiIdentifiersOfnew(
                                    arr[3], rootCiId);
                            if (subList == null || subList.isEmpty())
                                continue;
                            resultList.addAll(subList);
                        }
                    } else if ("reverse".equals(arr[0])) {
                        if (CascadeAuditMgr
                                .isAttributeReverseCascadeAudit(arr[1])) {
                            resultList.add(arr[2]);
                            List<String> subList = selectCascadeCiIdentifiersOfnew(
                                    arr[3], rootCiId);
                            if (subList == null || subList.isEmpty())
                                continue;
                            resultList.addAll(subList);
                        }
                    }
                }
            }
            return resultList;
        }
    }

    /**
     * 删除配置项时，查询影响的配置项
     */
    public List<String> selectCascadeCiIdsOfDelete(String instanceId,
                                                   String rootCiId) {
        if (StringUtil.isNullOrBlank(instanceId)
                || StringUtil.isNullOrBlank(rootCiId)) {
            logger.warn("程序执行过程中出现非法参数！参数不能为空！");
            return Collections.emptyList();
        }
        List<String> resultList = new ArrayList<String>();
        // 删除配置项时，查询有依存关系的配置项，依存关系配置项也要校验（递归直到配置项无依存关系）
        List<String> ids = instanceDao.selectAffectedCiIdByImpactType(
                instanceId, ImpactType.依存关系影响);
        if (ids == null || ids.isEmpty())
            return resultList;
        else {
            // Each nested call passes the child as its own root, so the root skip excludes only
            // the instance currently being expanded. The visited list is what prevents repeats
            // across levels.
            for (String ciid : ids) {
                // 自己本身不做判断
                if(rootCiId.equals(ciid))
                    continue;
                if (InstanceLogicHelper.getCascadeAuditInstance().contains(ciid))
                    continue;
                else {
                    // The id is marked visited before recursing, so a dependency cycle returns
                    // here without looping; the mark stays after this method returns.
                    InstanceLogicHelper.addCascadeAuditInstance(ciid);
                    resultList.add(ciid);
                    List<String> subResultList = selectCascadeCiIdsOfDelete(
                            ciid, ciid);
                    if (subResultList.isEmpty())
                        continue;
                    resultList.addAll(subResultList);
                }
            }
            return resultList;
        }
    }

    /**
     * Wraps each id in single quotes, doubling any quote inside it, and joins them with commas:
     * ["a", "o'k"] becomes 'a','o''k'. Null or empty input gives null.
     */
    private String joinCiIds(List<String> ids) {
        if (ids == null || ids.isEmpty())
            return null;
        StringBuffer sb = new StringBuffer();
        for (String id : ids) {
            sb.append("'");
            sb.append(StringUtils.replace(id, "'", "''"));
            sb.append("',");
        }
        if (sb.length() == 0)
            return null;
        // Drops the trailing comma left by the loop.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Pages through one templet's instances filtered by cond. A null code or condition, or an
     * unknown templet code, gives an empty list. A negative curPage becomes 0 and a pageSize below
     * 1 becomes 20.
     */
    public List<Instance> queryInstance(String templetCode,
                                        SearchCondition cond, int curPage, int pageSize,
                                        int recordCount, boolean isReal) {
        if (templetCode == null || cond == null)
            return Collections.emptyList();

        Templet templet = getTempletFacade().loadTempletByCode(templetCode);
        if (templet == null) {
            logger.warn("查询配置项失败！根据配置项类型id：" + templetCode + "找不到配置项类型！");
            return Collections.emptyList();
        }
        String querySql = makeQuerySql(templet, cond);

        if (curPage < 0)
            curPage = 0;
        if (pageSize < 1)
            pageSize = 20;

        Instance inst = new InstanceBean();
        inst.setTemplet(templet);

        // The filter is always written onto the templet, replacing any earlier one, even when it
        // is an empty string.
        templet.setExtQuerySql(querySql);

        // Order is set as "attrCode direction" only when a sort attribute is given; otherwise the
        // templet keeps whatever order it already carries.
        if (!StringUtils.isEmpty(cond.getSortAttributeCode()))
            templet.setOrder(cond.getSortAttributeCode() + " "
                    + cond.getSortDirection());
        if (isReal) {
            return instanceDao.selectRealInstance(inst, new PageInfoWrapper(
                    curPage, pageSize, recordCount), true);
        } else
            return instanceDao.selectInstance(inst, new PageInfoWrapper(
                    curPage, pageSize, recordCount), true);
    }

    /**
     * Turns each condition item into an SQL fragment produced by the attribute's data type for the
     * "oracle" dialect, then joins the fragments with " and ". Items whose field cannot be
     * resolved are skipped.
     */
    public String makeQuerySql(Templet templet, SearchCondition cond) {
        String querySql = "";
        Map params = new HashMap();
        for (SearchConditionItem item : cond.getConditionItems()) {
            params.clear();
            Attribute attr = templet.getAttribute(item.getField());
            boolean solidAttr = false;
            // Fields that are not templet attributes are kept only if found in the literal
            // "identifier,displayName". They are queried through a synthetic text-typed attribute
            // and marked solidAttr so the next check lets them through.
            if (attr == null) {
                if (!"identifier,displayName".contains(item.getField()))
                    continue;
                attr = new AttributeBean();
                attr.setCode(item.getField());
                attr.setDataType(DataTypeMgr.getInstance().getDataType("text"));
                solidAttr = true;
            }
            if (templet.getAttribute(attr.getCode()) == null && !solidAttr) {
                logger.warn("无效的查询条件，根据配置项类型[code="
                        + templet.getCode() + "]找不到属性！[code=" + item.getField()
                        + "]");
                continue;
            }
            // The data type reads the attribute's properties through the BeanMap view, together
            // with the comparator code, to shape its fragment.
            params.put("attr", new BeanMap(attr));
            params.put("comparator", item.getComparator_int());

            String tempSql = null;
            // IN passes all values; other comparators pass the single value.
            if (SearchCondition.COMPARATOR_IN == item.getComparator_int()) {
                tempSql = attr.getDataType().getSqlQueryStr("oracle", params,
                        item.getAllValues());
            } else if (SearchCondition.COMPARATOR_BETWEEN == item
                    .getComparator_int()) {
                Object value = null;
                // BETWEEN uses the pair [value, value_End], unless both are null, in which case
                // all values are passed instead.
                if (item.getValue() == null && item.getValue_End() == null)
                    value = item.getAllValues();
                else
                    value = new Object[]{item.getValue(), item.getValue_End()};
                tempSql = attr.getDataType().getSqlQueryStr("oracle", params,
                        value);
            } else
                tempSql = attr.getDataType().getSqlQueryStr("oracle", params,
                        item.getValue());

            // Fragments that come back empty are dropped, so an item can contribute nothing.
            if (!StringUtils.isEmpty(tempSql))
                querySql += tempSql + " and ";
        }
        if (!"".equals(querySql)) {
            // Removes the final five-character " and ": fragments "a=1" and "b=2" give "a=1 and
            // b=2 and ", which is cut to "a=1 and b=2".
            querySql = querySql.substring(0, querySql.length() - 5);
        }
        // The condition's extra SQL is used alone when no fragment was built, and otherwise
        // appended with " and ".
        if (StringUtils.isNotEmpty(cond.getExtQureySql())) {
            if ("".equals(querySql))
                querySql = cond.getExtQureySql();
            else
                querySql += " and " + cond.getExtQureySql();
        }
        return querySql;
    }

    /**
     * Needed only by dealRelationPath; it stays null until set.
     */
    public void setTempletReferenceRelationDao(
            TempletReferenceRelationDao templetReferenceRelationDao) {
        this.templetReferenceRelationDao = templetReferenceRelationDao;
    }

}
