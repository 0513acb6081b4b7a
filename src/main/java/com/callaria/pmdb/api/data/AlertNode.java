/*
 * Holds one node of a tree of configuration-item alerts: the node's overall alert state, its own
 * alert state, its child nodes and the relationship linking it to its parent. getCauseNode names
 * the first child as the likely cause, so a builder of the tree should put the most severe child
 * first; compareTo gives that descending order. toString walks the tree depth first and indents
 * each level by two more spaces.
 */
package com.callaria.pmdb.api.data;

import com.callaria.cmdb.api.data.Relationship;

import java.io.Serializable;

/**
 * 配置项告警节点
 */
public class AlertNode  implements Comparable<AlertNode>, Serializable {	
	/** 配置项实例ID */
	private String instanceId;
	/** 告警级别 */
	private StateIndicatorHistory alertState;
	/** 自身告警级别 */
	private StateIndicatorHistory selfAlertState;	
	/** 子节点 */
	private AlertNode[] childs;
	/** 与父的关系 */
	private Relationship relationship;
		
	/**
	 * @param instanceId 配置项实例ID
	 * @param alertState 告警状态
	 * @param selfAlertState 自身告警状态
	 * @param childs 子节点
	 * @param priorRelationship 与父的关系
	 */
	public AlertNode(String instanceId, StateIndicatorHistory alertState, StateIndicatorHistory selfAlertState, 
			AlertNode[] childs, Relationship priorRelationship) {
		this.instanceId = instanceId;
		this.alertState = alertState;
		this.selfAlertState = selfAlertState;
		this.childs = childs;
		this.relationship = priorRelationship;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public StateIndicatorHistory getAlertState() {
		return alertState;
	}

	public StateIndicatorHistory getSelfAlertState() {
		return selfAlertState;
	}

	/**
	 * 获取其最有可能的原因
	 * @return 最可能的原因
	 */
	public AlertNode getCauseNode() {
		// When the node's own level already equals its overall level, the alert starts at this
		// node, so no child is blamed; both states must be non-null here.
		if (selfAlertState.getValue().equals(alertState.getValue()))
			return null;
		if (childs == null || childs.length == 0)
			return null;
		// Only the first child is returned, so childs must already be ordered with the most likely
		// cause first, for example by sorting with compareTo.
		return childs[0];
	}
	
	public Relationship getRelationship() {
		return relationship;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		toString(sb, 0);
		return sb.toString();
	}
	
	public AlertNode[] getChilds() {
		return childs;
	}
	
	private void toString(StringBuffer sb, int level) {
		for (int i = 0; i < level * 2; i++)
			sb.append(" ");
		String relationshipText = "";
		if (relationship != null) {
			// The arrow shows direction: ↗ when this node is the relationship's source, ↙
			// otherwise.
			if (relationship.getSrc().equals(instanceId))
				relationshipText = " " + relationship.getTemplateCode() + "↗";
			else
				relationshipText = " " + relationship.getTemplateCode() + "↙";
		}
		sb.append(String.format("配置项[%s%s]告警级别[%s]自身告警级别[%s]\n", instanceId, relationshipText,
				alertState.getValue(), selfAlertState.getValue()));
		if (childs != null) {
			for (AlertNode child : childs)
				child.toString(sb, level + 1);
		}		
	}
	
	public int compareTo(AlertNode o) {
		// The result is reversed, so a node whose alert value compares greater sorts before the
		// other node, and a sort puts the most severe nodes first.
		int ret = alertState.getValue().compareTo(o.getAlertState().getValue());
		if (ret > 0)
			return -1;
		else if (ret == 0)
			return 0;
		else
			return 1;
	}
}
