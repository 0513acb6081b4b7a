/*
 * Holds the record of one model upgrade run: who ran it, when, the original and target versions,
 * the per-unit results, and an error flag with a message. It renders that record as text or writes
 * it to a log. One instance per thread is installed through setThreadLocalModelUpgradeInfo, so the
 * proxy invocation handler can append each unit's result. clear() empties the slot again.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.common.util.DateUtil;
import com.callaria.coredb.model.entity.ModelVersion;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * 模型升级信息保存对象
 */
public class ModelUpgradeInfo {

    /**
     * Before a value is set, or after clear(), get() on this slot returns null.
     */
    private static ThreadLocal<ModelUpgradeInfo> threadLocalModelUpgradeInfo = new ThreadLocal<ModelUpgradeInfo>();

    public static ModelUpgradeInfo getThreadLocalModelUpgradeInfo() {
        return threadLocalModelUpgradeInfo.get();
    }

    public static void setThreadLocalModelUpgradeInfo(ModelUpgradeInfo info) {
        threadLocalModelUpgradeInfo.set(info);
    }

    /**
     * 升级人
     */
    private String upgrador;
    /**
     * 升级时间
     */
    private Date upgradeTime;
    /**
     * 升级前版本
     */
    private ModelVersion origVersion;
    /**
     * 待升级模型版本
     */
    private ModelVersion destVersion;
    /**
     * 升级任务信息列表
     */
    private List<ModelUnitUpgradeInfo> modelUnitUpgradeInfos;
    /**
     * 是否发生了错误
     */
    private boolean error;
    /**
     * 错误信息
     */
    private String errorMessage;

    public ModelUpgradeInfo(String upgrador, Date upgradeTime) {
        this.upgrador = upgrador;
        this.upgradeTime = upgradeTime;
        // The result list is created here, so addModelUnitUpgradeInfo never sees a null list.
        this.modelUnitUpgradeInfos = new LinkedList<ModelUnitUpgradeInfo>();
    }

    public void setDestVersion(ModelVersion destVersion) {
        this.destVersion = destVersion;
    }

    public void setOrigVersion(ModelVersion origVersion) {
        this.origVersion = origVersion;
    }

    /**
     * The error flag can only be switched on; no method resets it.
     */
    public void setError() {
        this.error = true;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void addModelUnitUpgradeInfo(ModelUnitUpgradeInfo modelUnitUpgradeInfo) {
        this.modelUnitUpgradeInfos.add(modelUnitUpgradeInfo);
    }

    /**
     * Builds a header line with user, time and versions, followed by a failure or success line
     * chosen by the error flag.
     */
    public String getSimpleSummary() {
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("用户%s于%s执行模型升级任务，升级前模型版本为%s，待升级模型版本为%s。\n", upgrador, DateUtil.format(upgradeTime), origVersion, destVersion));
        if (error) {
            sb.append("执行失败！");
        } else {
            sb.append("执行完毕！配置库模型升级到版本"+destVersion);
        }
        return sb.toString();
    }

    /**
     * On success, appends one line per unit result using its toString. On error, appends the
     * message, or a fixed fallback when the message is null or empty.
     */
    public String getSummary() {
        String simpleSummary  = getSimpleSummary();
        StringBuffer sb = new StringBuffer(simpleSummary);
        if (!error) {
            sb.append("执行结果如下:\n");
            for (ModelUnitUpgradeInfo modelUnitUpgradeInfo : modelUnitUpgradeInfos) {
                sb.append(modelUnitUpgradeInfo).append("\n");
            }
        } else {
            if (errorMessage != null && !"".equals(errorMessage)) {
                sb.append(errorMessage);
            } else {
                sb.append("未知错误");
            }
        }
        return sb.toString();
    }

    /**
     * Success details are logged at debug level, and an error at warn level. The message is logged
     * as is, even when it is null.
     */
    public void log(Log logger) {
        String simpleSummary  = getSimpleSummary();
        logger.debug(simpleSummary);
        if (!error) {
            logger.debug("执行结果如下:");
            for (ModelUnitUpgradeInfo modelUnitUpgradeInfo : modelUnitUpgradeInfos) {
                logger.debug(modelUnitUpgradeInfo);
            }
        } else {
            logger.warn("错误原因如下:");
            logger.warn(errorMessage);
        }
    }

    @Override
    public String toString() {
        return getSummary();
    }

    public static void clear() {
        // Sets this thread's slot to null, so later reads return null until a new info is set.
        threadLocalModelUpgradeInfo.set(null);
    }
}
