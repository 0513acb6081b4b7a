/*
 * Serves indicator reads and writes for configuration instances. Each call resolves type codes
 * through ModelChecker, delegates storage and queries to IndictorFacade, and converts the returned
 * extended records into API types stamped with the instance id and type code. State and group
 * saves from a source system are first checked against the RuleMgr control for the instance's
 * templet. Alert level saves are stored as the self level and, when the value changes, the
 * instance's combined level is recomputed from its impact sources and then for its direct impact
 * destinations, all under a static lock. The StateChangedEvents this produces are collected and
 * published only after the lock is released. Alert cause queries walk impact-source relationships
 * into an AlertNode tree; when the stored combined level matches no source, the code recomputes it
 * and retries once.
 */
package com.callaria.pmdb.impl.service;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.data.TrunkDataRegion;
import com.callaria.cmdb.api.error.IllegalParameterException;
import com.callaria.cmdb.api.error.ObjectNotFoundException;
import com.callaria.cmdb.impl.logic.ImpactTree;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.integrity.entity.Control;
import com.callaria.coredb.logic.InstanceFacade;
import com.callaria.pmdb.api.data.AlertNode;
import com.callaria.pmdb.api.data.PerfIndicator;
import com.callaria.pmdb.api.data.PerfIndicatorGroup;
import com.callaria.pmdb.api.data.StateIndicator;
import com.callaria.pmdb.api.data.StateIndicatorHistory;
import com.callaria.pmdb.api.data.TimeRange;
import com.callaria.pmdb.api.error.EnvironmentException;
import com.callaria.pmdb.api.event.StateChangedEvent;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.api.service.PMDBDataService;
import com.callaria.pmdb.api.service.PMDBModelService;
import com.callaria.pmdb.api.util.ModelChecker;
import com.callaria.pmdb.impl.entity.AlertConst;
import com.callaria.pmdb.impl.entity.PerfIndicatorExt;
import com.callaria.pmdb.impl.entity.StateIndicatorHistoryExt;
import com.callaria.pmdb.impl.logic.EventPublisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PMDBDataServiceImpl implements PMDBDataService {
	private static final Log logger = LogFactory.getLog(PMDBDataServiceImpl.class);
	/**
	 * Monitor that makes a state save and the alert propagation that follows it a single step with
	 * respect to other concurrent saves.
	 */
	private static String statelock = "state";
	/**
	 * Set by the constructor, so getDefault returns the most recently constructed service, or null
	 * if none has been built.
	 */
	private static PMDBDataServiceImpl instance;

	private PMDBModelService pmdbModelService;
	private InstanceFacade instanceFacade;
	private IndictorFacade indicatorFacade;
	private ModelChecker checker;

	public static PMDBDataServiceImpl getDefault() {
		return instance;
	}
	
	public PMDBDataServiceImpl(PMDBModelService pmdbModelService, IndictorFacade indicatorFacade, InstanceFacade instanceFacade) {
		this.pmdbModelService = pmdbModelService;
		this.indicatorFacade = indicatorFacade;
		this.instanceFacade = instanceFacade;
		this.checker = new ModelChecker(pmdbModelService);
		instance = this;
	}

	@Override
	public StateIndicatorHistory[] getInstanceStateHistory(String instanceId, String indicatorTypeCode, TimeRange time) {
		StateIndicatorType type = checker.checkStateIndicatorTypeByCode(indicatorTypeCode);
		StateIndicatorHistoryExt[] result = indicatorFacade.getInstanceStateIndicator(instanceId, type.getId(), time);
		if (result == null)
			return null;
		return convertSuper(result, instanceId, type.getCode());
	}

	/**
	 * Mutates each input record in place, setting its instance id and type code, before taking its
	 * API view; output has the same length and order, and empty input gives an empty array.
	 */
	private StateIndicatorHistory[] convertSuper(StateIndicatorHistoryExt[] result, String instanceId, String typeCode) {
		StateIndicatorHistory[] array = new StateIndicatorHistory[result.length];
		for (int i = 0; i < array.length; i++) {
			result[i].setInstanceId(instanceId);
			result[i].setTypeCode(typeCode);
			array[i] = result[i].getSuper();
		}
		return array;
	}

	@Override
	public PerfIndicator[] getInstancePerfIndicator(String instanceId, String groupCode, String typeCode, TimeRange time) {
		PerfIndicatorTypeGroup group = checker.checkPerfIndicatorTypeGroupByCode(groupCode);
		PerfIndicatorType type = checker.checkPerfIndicatorTypeByCode(typeCode);
		PerfIndicatorExt[] result = indicatorFacade.getInstancePerfIndicator(instanceId, group.getId(), type.getId(), time);
		if (result == null)
			return null;
		return convertSuper(result, instanceId, type.getCode());
	}

	private PerfIndicator[] convertSuper(PerfIndicatorExt[] result, String instanceId, String typeCode) {
		PerfIndicator[] array = new PerfIndicator[result.length];
		for (int i = 0; i < array.length; i++) {
			result[i].setInstanceId(instanceId);
			result[i].setTypeCode(typeCode);
			array[i] = result[i].getSuper();
		}
		return array;
	}

	@Override
	public PerfIndicatorGroup[] getInstancePerfIndicatorGroup(String instanceId, String groupCode, TimeRange time) {
		PerfIndicatorTypeGroup typeGroup = checker.checkPerfIndicatorTypeGroupByCode(groupCode);
		PerfIndicatorType[] detail = pmdbModelService.getPerfIndicatorTypeGroupDetail(typeGroup.getId());
		return indicatorFacade.getInstancePerfIndicatorGroup(instanceId, typeGroup, detail, time);
	}

	@Override
	public void savePerfIndicatorGroup(InstanceSource source, PerfIndicatorGroup group) {
		if (source == null || source.getSrcSys() == null)
			throw new IllegalParameterException("调用RMI端口参数不正确！来源系统的配置项id和来源系统不能为空！");
		// Any instance id the caller put on the source is overwritten by the group's instance id.
		source.setInstanceId(group.getInstanceId());
		String templetCode = instanceFacade.getInstanceTempletCode(source.getInstanceId());
		// A null templet code is treated as a missing instance.
		if (templetCode == null)
			throw ObjectNotFoundException.createInstanceNotFound(source.getInstanceId());
		PerfIndicatorTypeGroup typeGroup = checker.checkPerfIndicatorTypeGroupByCode(group.getGroupCode());
		Control control = RuleMgr.getInstance().getSourceControl(templetCode, source.getSrcSys());
		if (control != null) {
			// A control rejects the save when it disallows the source outright or when it lists
			// this group id; with no control for the templet and source, the save proceeds.
			if (!control.isAllow() || control.isPerfGroupIdIncluded(typeGroup.getId())) {
				throw new EnvironmentException(String.format("指标保存失败，不允许系统[%s]保存指标组[%s]", source.getSrcSys(), group.getGroupCode()));
			}
		}
		PerfIndicatorType[] detail = pmdbModelService.getPerfIndicatorTypeGroupDetail(typeGroup.getId());
		// A group that resolves but has no member types is rejected before anything is stored.
		if (detail == null || detail.length <= 0)
			throw new EnvironmentException(String.format("指标组[%s]不存在或未配置任何指标", typeGroup.getId()));
		indicatorFacade.savePerfIndicatorGroup(group, typeGroup, detail);
	}

	@Override
	public void saveStateIndicator(InstanceSource source, StateIndicator indicator) {
		if (source == null || source.getSrcSys() == null)
			throw new IllegalParameterException("调用RMI端口参数不正确！来源系统的配置项id和来源系统不能为空！");
		source.setInstanceId(indicator.getInstanceId());
		String templetCode = instanceFacade.getInstanceTempletCode(source.getInstanceId());
		if (templetCode == null)
			throw ObjectNotFoundException.createInstanceNotFound(source.getInstanceId());
		StateIndicatorType type = checker.checkStateIndicatorTypeByCode(indicator.getTypeCode());
		Control control = RuleMgr.getInstance().getSourceControl(templetCode, source.getSrcSys());
		if (control != null) {
			if (!control.isAllow() || control.isStateIncluded(type.getId()))
				throw new EnvironmentException(String.format("指标保存失败，不允许系统[%s]保存指标[%s]", source.getSrcSys(), indicator.getTypeCode()));
		}
		// Matching ignores case, so "ALERT_LEV" and "alert_lev_self" are both stored as
		// alert_lev_self, because alert_lev is the combined level written only by
		// setInstanceAlertFromSrc.
		boolean isAlert = indicator.getTypeCode().equalsIgnoreCase("alert_lev") || indicator.getTypeCode().equalsIgnoreCase("alert_lev_self");
		if (isAlert)
			indicator.setTypeCode("alert_lev_self");
		// Collects events from the save and from any propagation so they can be published
		// together.
		List<StateChangedEvent> events = new ArrayList<StateChangedEvent>(3);
		synchronized (statelock) {
			// Propagation runs only when the facade reports a changed value, so an unchanged alert
			// level causes no recomputation.
			boolean changed = indicatorFacade.saveStateIndicator(indicator, events);
			if (isAlert && changed) {
				setInstanceAlertToDest(indicator.getInstanceId(), events);
			}
		}
		// Publishing happens after the synchronized block, so listeners never run while the lock
		// is held.
		for (StateChangedEvent event : events) {
			EventPublisher.getDefault().sendEvent(event);
		}
	}

	@Override
	public AlertNode getInstanceAlertCause(String instanceId, int level) {
		ImpactTree tree = new ImpactTree(instanceId);
		try {
			return getInstanceAlertCause(instanceId, level, null, tree.getRoot());			
		} catch (IllegalArgumentException e) {
			logger.warn(String.format("配置项[%s]的告警状态来源不正确，将重新计算。错误：%s", instanceId, e));
			logger.debug("堆栈：", e);					
			List<StateChangedEvent> events = new ArrayList<StateChangedEvent>(3);			
			setInstanceAlertFromSrc(instanceId, events);			
			for (StateChangedEvent event : events) {
				EventPublisher.getDefault().sendEvent(event);
			}
			tree = new ImpactTree(instanceId);
			return getInstanceAlertCause(instanceId, level, null, tree.getRoot());				
		}
	}

	/**
	 * Sequence number identifying each recomputation pass; it is passed down the recursion and
	 * appears only in debug log lines.
	 */
	private static int  nextId=0;
	/**
	 * Uses the tree root so every impact source is first recomputed from its own sources,
	 * recursively.
	 */
	private void setInstanceAlertFromSrc(String instanceId, List<StateChangedEvent> events) {
		ImpactTree tree = new ImpactTree(instanceId);
		setInstanceAlertFromSrc(instanceId,tree.getRoot(), nextId++, events);
	}

	/**
	 * Recomputes this instance and then each direct impact destination, one level deep each;
	 * destinations further downstream are not recomputed here.
	 */
	private void setInstanceAlertToDest(String instanceId, List<StateChangedEvent> events) {
		if (logger.isDebugEnabled())
			logger.debug(String.format("配置项告警状态传播计算[配置项Id：%s]", instanceId));
		// A null node makes the pass read each source's stored level instead of recursing.
		setInstanceAlertFromSrc(instanceId, null, nextId++, events);
		String[] destIds = CMDBDataClient.getDefault().getInstanceImpactDestIds(TrunkDataRegion.INSTANCE, instanceId);
		if (destIds == null || destIds.length == 0) {
			return;
		}
		for (String destId : destIds) {
			if (logger.isDebugEnabled())
				logger.debug(String.format("配置项告警状态传播计算[配置项Id：%s -> %s]", instanceId, destId));
			setInstanceAlertFromSrc(destId, null, nextId++, events);
		}
	}

	/**
	 * Starts from the stored self level, defaulting to "10" when none exists, keeps the highest
	 * level among the impact sources, saves the winner as alert_lev and returns it. Example: self
	 * "10" with two sources where AlertConst ranks the second higher gives the second source's
	 * state, with its description prefixed.
	 */
	private StateIndicatorHistory setInstanceAlertFromSrc(String instanceId, ImpactTree.Node node, int tranId, List<StateChangedEvent> events) {		
		if (logger.isDebugEnabled())
			logger.debug(String.format("配置项告警状态来源计算[事务：%d 配置项Id：%s]", tranId, instanceId));
		StateIndicatorHistory maxState = getInstanceStateSnapshot(instanceId, "alert_lev_self");
		if (maxState == null) {
			Date now = new Date();
			maxState = new StateIndicatorHistory(instanceId, "alert_lev_self", now, now, "10", null, 1, "初始化状态值");
		}
		Relationship[] relationships = CMDBDataClient.getDefault().getRelationshipByImpactDest(TrunkDataRegion.INSTANCE, instanceId);
		for (Relationship rs : relationships) {
			// getPeer yields the other end of the relationship, which is the impact source.
			String peerInstId = rs.getPeer(instanceId);
			StateIndicatorHistory state;
			if (node == null)
				state = getInstanceStateAlert(peerInstId);
			else
				state = setInstanceAlertFromSrc(peerInstId, node.add(peerInstId), tranId, events);
			// The current maximum is replaced only when AlertConst.isLessThen ranks it below the
			// source's state.
			if (state != null && AlertConst.isLessThen(maxState, state)) {
				maxState = state;
				// Prefixes accumulate along a chain, so a level that passed through two instances
				// carries the prefix twice.
				maxState.setDescr(new StringBuilder().append("受相关配置项影响：").append(state.getDescr()).toString());
			}
		}
		if (logger.isDebugEnabled())
			logger.debug(String.format("配置项告警状态来源计算[事务：%d 配置项Id：%s]完成，结果：%s", tranId, instanceId, maxState));
		// Events raised by this save are appended to the caller's list, not published here.
		indicatorFacade.saveStateIndicator(new StateIndicator(instanceId, "alert_lev", new Date(), maxState.getValue(), maxState.getDescr()), events);
		return maxState;
	}

	/**
	 * Builds one node with its combined and self states. When level is above zero it expands each
	 * impact source at level minus one, and checks that a combined level differing from the self
	 * level equals the first sorted child's level.
	 */
	private AlertNode getInstanceAlertCause(String instanceId, int level, Relationship relationship, ImpactTree.Node node) {
		StateIndicatorHistory selfState = getInstanceStateSnapshot(instanceId, "alert_lev_self");
		if (selfState == null)
			selfState = new StateIndicatorHistory(instanceId, "alert_lev_self", new Date(), new Date(), "10", null, 1, "初始默认状态");
		StateIndicatorHistory state = getInstanceStateSnapshot(instanceId, "alert_lev");
		if (state == null) {
			// With no stored combined level, a copy of the self state is used, so the consistency
			// check below passes for this node.
			state = new StateIndicatorHistory(selfState);
			state.setTypeCode("alert_lev");
		}
		AlertNode[] childs = null;
		if (level > 0) {
			Relationship[] relationships = CMDBDataClient.getDefault().getRelationshipByImpactDest(TrunkDataRegion.INSTANCE, instanceId);
			if (relationships != null && relationships.length > 0) {
				childs = new AlertNode[relationships.length];
				for (int i = 0; i < relationships.length; i++) {
					Relationship rs = relationships[i];
					String peerInstId = rs.getPeer(instanceId);
					childs[i] = getInstanceAlertCause(peerInstId, level - 1, rs, node.add(peerInstId));
				}
				// Sorting uses AlertNode's natural ordering; the check below reads only element 0.
				Arrays.sort(childs);
			}
			if (!state.getValue().equals(selfState.getValue())) {
				// 只检查top1
				if (childs == null || childs.length == 0)
					throw new IllegalArgumentException(String.format("配置项[%s]告警状态[%s]，未找到相应的影响源[自身状态：%s 无下级]", instanceId, state.getValue(), selfState.getValue()));
				// A mismatch throws IllegalArgumentException, which the public
				// getInstanceAlertCause catches to trigger recomputation.
				if (!childs[0].getAlertState().getValue().equals(state.getValue()))
					throw new IllegalArgumentException(String.format("配置项[%s]告警状态[%s]，未找到相应的影响源[自身状态：%s 下级最高状态：%s]", instanceId, state.getValue(), selfState.getValue(),
							childs[0].getAlertState()));
			}
		}
		return new AlertNode(instanceId, state, selfState, childs, relationship);
	}

	/**
	 * Prefers the combined level and falls back to the self level; returns null when neither is
	 * stored.
	 */
	private StateIndicatorHistory getInstanceStateAlert(String instanceId) {
		StateIndicatorHistory state = getInstanceStateSnapshot(instanceId, "alert_lev");
		if (state != null)
			return state;
		return getInstanceStateSnapshot(instanceId, "alert_lev_self");
	}

	/**
	 * Reads the snapshot range and returns only the first record, or null when the facade returns
	 * null or no records.
	 */
	private StateIndicatorHistory getInstanceStateSnapshot(String instanceId, String indicatorTypeCode) {
		StateIndicatorType type = checker.checkStateIndicatorTypeByCode(indicatorTypeCode);
		StateIndicatorHistoryExt[] result = indicatorFacade.getInstanceStateIndicator(instanceId, type.getId(), TimeRange.TIME_SNAPSHOT);
		if (result == null || result.length == 0)
			return null;
		return convertSuper(result, instanceId, type.getCode())[0];
	}
}
