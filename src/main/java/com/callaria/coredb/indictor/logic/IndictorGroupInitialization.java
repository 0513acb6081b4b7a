/*
 * Rebuilds performance indicator groups in storage from the groups the facade currently reports,
 * either all of them or only those whose codes appear in a semicolon-separated list. Each group is
 * deleted, inserted again and refilled with its indicator type ids; a failure in one group is
 * logged and counted without stopping the rest. IndictorFacade must already have been constructed.
 */
package com.callaria.coredb.indictor.logic;

import com.callaria.pmdb.impl.entity.PerfIndicatorTypeGroupExt;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: 性能指标缺省数据定义类</p>
 */
public class IndictorGroupInitialization {
	private static final transient Log logger = LogFactory.getLog(IndictorGroupInitialization.class);
	
	/**
	 * Example: "cpu;mem" selects the group coded cpu, then mem, in list order; unknown codes are
	 * skipped, and a code repeated in the string selects its group twice.
	 */
	public void initialize(String groupCodesStr ) {
		String[] groupCodes = groupCodesStr.split(";");
		List<PerfIndicatorTypeGroupExt> groups = new ArrayList<PerfIndicatorTypeGroupExt>();
		List<PerfIndicatorTypeGroupExt> allGroups = getIndictorFacade().getAllPerfIndicatorTypeGroup();
		for (String groupCode : groupCodes) {
			for (PerfIndicatorTypeGroupExt group : allGroups) {
				if (groupCode.equals(group.getCode()))
					groups.add(group);
			}
		}
		initialize(groups);
		
	}
	private void initialize(List<PerfIndicatorTypeGroupExt> groups) {
		logger.info("性能指标表初始化开始");
		try {
			int count = 0;
			int countError = 0;
			
			for (PerfIndicatorTypeGroupExt ext : groups) {
				try {
					List<Integer> inds = new ArrayList<Integer>();
					inds.addAll( ext.getIndictorIds() );
					
					logger.info(String.format("性能指标组[code: %s name: %s]建立", ext.getCode(), ext.getName()));
					// 先删除再重建指标组及其包含的指标
					getIndictorFacade().deletePerfIndicatorTypeGroup(ext.getId());
					getIndictorFacade().addPerfIndicatorTypeGroup(ext);
					for (int id : inds)
						getIndictorFacade().addPerfIndicatorTypeToGroup(ext.getId(), id);
					// Counted only once every type id has been added; a failure partway through
					// counts as an error even though the group may already be partly rebuilt.
					count++;
				} catch (Exception err) {
					logger.warn(String.format("性能指标组[code: %s name: %s]初始化失败：%s", ext.getCode(), ext.getName(), err.getMessage()));
					logger.debug(err);
					countError++;
				}
			}
			logger.info(String.format("性能指标表初始化结束[成功：%d 失败：%d]", count, countError));
		} catch (Exception err) {
			logger.error("性能指标表初始化错误");
			if (logger.isDebugEnabled())
				logger.debug(err);
		}
	}
	
	public void initialize() {
		initialize(getIndictorFacade().getAllPerfIndicatorTypeGroup());
	}

	private IndictorFacade getIndictorFacade() {
		return IndictorFacade.getInstance();
	}

}
