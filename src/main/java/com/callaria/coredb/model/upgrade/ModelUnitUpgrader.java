/*
 * Compares a source model tree with a target tree and turns the differences into create, update
 * and delete tasks, then runs them. upgrade first walks both trees through the two _upgrade
 * overloads, which call handleCreate and handleDelete to queue whole subtrees. It then sorts each
 * queue and drains deletes, then updates, then creates. A pending handler batch is committed
 * whenever the unit class changes. The three queues are instance state that the recursion shares,
 * and polling empties them. upgrade is synchronized on the single instance.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.impl.service.CMDBModelServiceImpl;
import com.callaria.coredb.CoreDBConfig;
import com.callaria.coredb.model.entity.ModelUpgradeUtil;
import com.callaria.coredb.model.unit.Hierarchical;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.unit.TempletModel;
import com.callaria.coredb.model.util.ListUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModelUnitUpgrader {

    /**
     * The lazily created single instance; the private constructor makes getInstance the only way
     * to obtain it.
     */
    private static ModelUnitUpgrader _instance;
    private static final Log logger = LogFactory.getLog(ModelUnitUpgrader.class);

    public static ModelUnitUpgrader getInstance() {
        if(_instance == null)
            _instance = new ModelUnitUpgrader();
        return _instance;
    }

    /**
     * Filled by handleCreate during the tree walk and drained by upgrade; the other two queues
     * work the same way for deletes and updates.
     */
    private LinkedList<ModelUnitCreateTask> createQueue = new LinkedList<ModelUnitCreateTask>();

    private LinkedList<ModelUnitDeleteTask> deleteQueue = new LinkedList<ModelUnitDeleteTask>();

    private LinkedList<ModelUnitUpdateTask> updateQueue = new LinkedList<ModelUnitUpdateTask>();

    private ModelUnitUpgrader() {

    }

    public synchronized void upgrade(ModelUnit src, ModelUnit tgt) {
        logger.info("开始比对模型差异");
        _upgrade(src, tgt);
        // Collections.sort needs the task types to be Comparable, and the order they define sets
        // the execution order within each queue.
        Collections.sort(createQueue);
        Collections.sort(deleteQueue);
        Collections.sort(updateQueue);

        logger.info(String.format("开始执行模型升级操作[删除: %d 更新: %d 建立: %d]", deleteQueue.size(),
                updateQueue.size(), createQueue.size()));

        // lastTask carries across all three loops. A batch left pending by the last delete is
        // committed when the first update, or create, has a different unit class.
        AbstractModelUnitUpgradeTask lastTask = null;
        long index = 0, lastTime = 0;
        // With no tasks at all, count is 0 and the final percent works out as (int)(0*100.0/0),
        // which is NaN cast to 0.
        long count = deleteQueue.size() + updateQueue.size() + createQueue.size();
        long start = System.currentTimeMillis();
        ModelUnitDeleteTask deleteTask = null;
        while ((deleteTask = deleteQueue.poll()) != null) {
            // 模型单元类型改变时，先提交上一次任务集合
            if (lastTask != null && lastTask.getUnit() != null
                    && lastTask.getUnit().getClass() != deleteTask.getUnit().getClass()) {
                // Handlers may buffer work between calls, so the previous class's batch is flushed
                // before a task of a new class runs.
                lastTask.commit();
            }
            lastTask = deleteTask;
            deleteTask.execute();
            index++;
            long now = System.currentTimeMillis();
            // lastTime starts at 0, so progress is logged after the first task and then at most
            // once every 10 s. For example, 250 of 1000 tasks done after 12 s logs 25% and a rate
            // of 20.8/s.
            if (now - lastTime > 10000) {
                int percent = (int) (index * 100.0 / count);
                logger.info(String.format("模型升级进度：%d%% [%d/%d] 已耗时：%s 速率：%.1f/s", percent, index, count,
                        Unit.ms.formatPrefer(now - start), index / ((now - start) / 1000.0)));
                lastTime = now;
            }
        }
        // After the loop ends the variable is null, so this commit does not run. The pending batch
        // is flushed when a later task of another class triggers it, or by the last commit below.
        if (deleteTask != null) {
            deleteTask.commit();
        }
        ModelUnitUpdateTask updateTask = null;
        while ((updateTask = updateQueue.poll()) != null) {
            // 模型单元类型改变时，先提交上一次任务集合
            if (lastTask != null && lastTask.getUnit() != null
                    && lastTask.getUnit().getClass() != updateTask.getUnit().getClass()) {
                lastTask.commit();
            }
            lastTask = updateTask;
            updateTask.execute();
            index++;
            long now = System.currentTimeMillis();
            if (now - lastTime > 10000) {
                int percent = (int) (index * 100.0 / count);
                logger.info(String.format("模型升级进度：%d%% [%d/%d] 已耗时：%s 速率：%.1f/s", percent, index, count,
                        Unit.ms.formatPrefer(now - start), index / ((now - start) / 1000.0)));
                lastTime = now;
            }
        }
        // As after the delete loop, updateTask is null here, so any pending update batch waits for
        // the next class change or the final commit.
        if (updateTask != null) {
            updateTask.commit();
        }
        ModelUnitCreateTask createTask = null;
        while ((createTask = createQueue.poll()) != null) {
            // 模型单元类型改变时，先提交上一次任务集合
            if (lastTask != null && lastTask.getUnit() != null
                    && lastTask.getUnit().getClass() != createTask.getUnit().getClass()) {
                lastTask.commit();
            }
            lastTask = createTask;
            createTask.execute();
            index++;
            long now = System.currentTimeMillis();
            if (now - lastTime > 10000) {
                int percent = (int) (index * 100.0 / count);
                logger.info(String.format("模型升级进度：%d%% [%d/%d] 已耗时：%s 速率：%.1f/s", percent, index, count,
                        Unit.ms.formatPrefer(now - start), index / ((now - start) / 1000.0)));
                lastTime = now;
            }
        }
        // Flushes whatever batch the last executed task left open, whichever queue it came from.
        if (lastTask != null) {
            lastTask.commit();
        }

        long now = System.currentTimeMillis();
        int percent = (int) (index * 100.0 / count);
        logger.info(String.format("模型升级完成：%d%% [%d/%d] 已耗时：%s 速率：%.1f/s", percent, index, count,
                Unit.ms.formatPrefer(now - start), index / ((now - start) / 1000.0)));
    }

    /**
     * 比较模型，递归生成升级任务 包括创建，修改，删除
     */
    @SuppressWarnings({ "unchecked" })
    private void _upgrade(ModelUnit src, ModelUnit tgt) {
        // A pair that differs in class, fails compare, or does not support upgrading is skipped
        // completely, and nothing under it is queued.
        if (src.getClass() != tgt.getClass() || !src.compare(tgt) || !src.supportUpgradeTo(tgt)) {
            return;
        }
        // The update task carries the target unit, so the handler receives the new attribute
        // values.
        if (!src.attributeEquals(tgt)) {
            ModelUnitUpgradeHandler handler = ModelUnitUpgradeHandlerFactory.getModelUnitUpgradeHandler(tgt.getClass());
            updateQueue.add(new ModelUnitUpdateTask(tgt, handler));
        }
        if (src instanceof Hierarchical) {

            Hierarchical srcContainer = (Hierarchical) src;
            // Sub-units are keyed by type, and each value is either one ModelUnit or a List of
            // them; a null map counts as empty.
            Map srcSubUnits = srcContainer.getSubUnits() == null ? Collections.EMPTY_MAP : srcContainer.getSubUnits();

            Hierarchical tgtContainer = (Hierarchical) tgt;
            Map tgtSubUnits = tgtContainer.getSubUnits() == null ? Collections.EMPTY_MAP : tgtContainer.getSubUnits();

            // 两个模型中类型相同的集合，递归比对升级.
            Set srcTypes = srcSubUnits.keySet();
            Set tgtTypes = tgtSubUnits.keySet();
            Collection intersectionKeys = CollectionUtils.intersection(srcTypes, tgtTypes);
            // The kind of each value is decided from the source side, and the target value at the
            // same key is cast to the same kind.
            for (Object key : intersectionKeys) {
                Object srcValue = srcSubUnits.get(key);
                if (srcValue instanceof ModelUnit) {
                    _upgrade((ModelUnit) srcValue, (ModelUnit) tgtSubUnits.get(key));
                } else if (srcValue instanceof List) {
                    _upgrade((List) srcValue, (List) tgtSubUnits.get(key));
                }
            }
            // 需删除的（即原先存在但在新模型中已不存在的）
            Collection redundancyKeys = CollectionUtils.subtract(srcTypes, tgtTypes);
            for (Object key : redundancyKeys) {
                Object srcValue = srcSubUnits.get(key);
                if (srcValue instanceof ModelUnit) {
                    handleDelete((ModelUnit) srcValue);
                } else if (srcValue instanceof List) {
                    for (ModelUnit modelUnit : (List<ModelUnit>)srcValue)
                        handleDelete(modelUnit);
                }
            }
            // 需将目的模型中有而源模型中没有的继续完成迭代操作，即建立.
            Collection lackKeys = CollectionUtils.subtract(tgtTypes, srcTypes);
            for (Object key : lackKeys) {
                Object tgtValue = tgtSubUnits.get(key);
                if (tgtValue instanceof ModelUnit) {
                    handleCreate((ModelUnit) tgtValue);
                } else if (tgtValue instanceof List) {
                    for (ModelUnit modelUnit : (List<ModelUnit>)tgtValue)
                        handleCreate(modelUnit);
                }
            }
        }
    }

    private void _upgrade(List<ModelUnit> srcList, List<ModelUnit> tgtList) {
        // Matching within the lists is whatever ListUtils subtract, intersection and find decide.
        // Queueing order here does not matter, because upgrade sorts the queues and runs deletes,
        // updates and creates in that fixed order.
        List<ModelUnit> lack = ListUtils.subtract(tgtList, srcList);
        for (ModelUnit lackUnit : lack) {
            handleCreate(lackUnit);
        }
        List<ModelUnit> redundancy = ListUtils.subtract(srcList, tgtList);
        for (ModelUnit redundantUnit : redundancy) {
            handleDelete(redundantUnit);
        }
        List<ModelUnit> intersectionOfSrc = ListUtils.intersection(srcList, tgtList);
        for(ModelUnit src:intersectionOfSrc) {
            // Finds the target element that matches this source element, so the pair can be
            // compared recursively.
            ModelUnit tgt = (ModelUnit) ListUtils.find(tgtList, src);
            _upgrade(src, tgt);
        }

    }

    /**
     * 目的模型中存在的，而源模型中没有。建立之
     */
    @SuppressWarnings("unchecked")
    private void handleCreate(ModelUnit unit) {
        ModelUnitUpgradeHandler handler = ModelUnitUpgradeHandlerFactory.getModelUnitUpgradeHandler(unit.getClass());
        // 按 id 和 code 检查配置项类型是否已存在
        if (unit instanceof TempletModel) {
            TempletModel templetModel = (TempletModel) unit;
            Template template = (Template) templetModel.getCoredbObject();
            Template t = CMDBModelServiceImpl.getDefault().getTemplateById(template.getId());
            if (t != null) {
                // 开始递归升级操作
                TempletModel tModel = new TempletModel(t);
                // The stored template becomes the source, so only its real differences from the
                // new one are queued.
                _upgrade(tModel, unit);
                return;
            }
            t = CMDBModelServiceImpl.getDefault().getTemplateByCode(template.getCode());
            if (t != null) {
                logger.warn("非法的配置项类型配置项！已存在配置项类型【id：" + t.getId() + "，code：" + t.getCode()
                        + "】和新配置项类型【id：" + template.getId() + "，code：" + template.getCode() + "】id不同，但code不同！将放弃该升级项。");
                return;
            }
        }
        createQueue.add(new ModelUnitCreateTask(unit, handler));
        if (!(unit instanceof Hierarchical))
            return;
        // A new unit's children are all new as well, so each child, and each ModelUnit inside a
        // child list, is queued for creation recursively.
        Collection subUnits = ((Hierarchical) unit).getSubUnits().values();
        for (Iterator itor = subUnits.iterator(); itor.hasNext();) {
            Object obj = itor.next();
            if (obj instanceof ModelUnit) {
                handleCreate((ModelUnit) obj);
            } else if (obj instanceof List) {
                List subList = (List) obj;
                for (Iterator subItor = subList.iterator(); subItor.hasNext();) {
                    Object sub = subItor.next();
                    if (sub instanceof ModelUnit) {
                        handleCreate((ModelUnit) sub);
                    }
                }
            }
        }
    }

    /**
     * 源模型中存在的，而目的模型中没有。删除之
     */
    @SuppressWarnings("unchecked")
    private void handleDelete(ModelUnit unit) {
        // Deletion runs only in clean-model mode or when coredb.model.upgrade.delete.support is
        // true (it defaults to false). Otherwise the unit and its subtree are silently left in
        // place.
        boolean isCleanModel = ModelUpgradeUtil.isCleanModel();
        boolean supportDelete = CoreDBConfig.getInstance().getBoolean("coredb.model.upgrade.delete.support",
                false);
        if (!isCleanModel && !supportDelete) {
            return;
        }

        ModelUnitUpgradeHandler handler = ModelUnitUpgradeHandlerFactory.getModelUnitUpgradeHandler(unit.getClass());
        deleteQueue.add(new ModelUnitDeleteTask(unit, handler));
        if (!(unit instanceof Hierarchical))
            return;
        // Every child of a deleted unit is queued for deletion too, recursively.
        Collection subUnits = ((Hierarchical) unit).getSubUnits().values();
        for (Iterator itor = subUnits.iterator(); itor.hasNext();) {
            Object obj = itor.next();
            if (obj instanceof ModelUnit) {
                handleDelete((ModelUnit) obj);
            } else if (obj instanceof List) {
                List subList = (List) obj;
                for (Iterator subItor = subList.iterator(); subItor.hasNext();) {
                    Object sub = subItor.next();
                    if (sub instanceof ModelUnit) {
                        handleDelete((ModelUnit) sub);
                    }
                }
            }
        }
    }
}
