/*
 * Holds the audit rule items for one scope and chooses among them. The item whose attribute list
 * is null acts as the default rule, and items that list attribute codes override it for the
 * attributes they cover. Every lookup scans the array in order, so if several items have a null
 * list, the first one is the default. addDefaultAuditPolicy copies the array into one that is
 * longer by one, and later lookups see the appended item.
 */
package com.callaria.coredb.integrity.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 审计策略
 */
public class AuditPolicy {
	// 类型为级连新建对象采用此方式不触发审计
	public final static String CASCADE_AUDIT_NEW_NONE = "new-none";
	// 类型为级连新建对象采用此方式触发审计
	public final static String CASCADE_AUDIT_NEW_AUDIT = "new-audit";
	private AuditPolicyItem[] auditPolicyItems;

	public AuditPolicy(AuditPolicyItem[] items) {
		this.auditPolicyItems = items;
	}

	public AuditPolicyItem[] getAuditPolicyItems() {
		return auditPolicyItems;
	}

	public void setAuditPolicyItems(AuditPolicyItem[] policyItems) {
		this.auditPolicyItems = policyItems;
	}

	/**
	 * 默认规则是否不作审计
	 */
	public boolean isAuditNow() {
		// Returns true when the default item has audit turned off. A default item must exist,
		// because getDefaultAuditItem returns null when no item has a null attribute list.
		AuditPolicyItem defPolicyItem = getDefaultAuditItem();
		if (!defPolicyItem.isAudit())
			return true;
		return false;
	}

	/**
	 * 获取默认项信息
	 */
	public AuditPolicyItem getDefaultAuditItem() {
		for (AuditPolicyItem item : auditPolicyItems) {
			if (item.getAttrCodes() == null)
				return item;
		}
		return null;
	}

	/**
	 * 获取合适的策略项
	 */
	public AuditPolicyItem getBestAuditPolicyItem(String[] attrs) {
		List<AuditPolicyItem> items = new ArrayList<AuditPolicyItem>();
		// This label lets a failed attribute match jump straight to the next policy item.
		nextItem:
		for (AuditPolicyItem item : auditPolicyItems) {
			if (item.getAttrCodes() == null)
				continue;
			String[] attrCodes = item.getAttrCodes();
			// An item that lists fewer codes than were requested cannot cover all of them, so it
			// is skipped before the inner matching loop.
			if (attrCodes.length < attrs.length)
				continue;
			for (String attr : attrs) {
				boolean policyOk = false;
				for (String policyAttr : attrCodes) {
					// Attribute codes are compared without regard to case.
					if (policyAttr.equalsIgnoreCase(attr)) {
						policyOk = true;
						break;
					}
				}
				if (!policyOk)
					continue nextItem;
			}

			items.add(item);
		}

		// If no specific item covers every requested attribute, the default rule applies.
		if (items.size() == 0)
			return getDefaultAuditItem();

		// Among the items that cover every requested attribute, the one listing the fewest codes
		// wins. For example, for attrs {A}, the items [A,B,C] and [A,B] give [A,B]. On a tie, the
		// earlier item is kept.
		AuditPolicyItem bestItem = items.get(0);
		for (AuditPolicyItem item : items) {
			if (item.getAttrCodes().length < bestItem.getAttrCodes().length)
				bestItem = item;
		}
		return bestItem;
	}

	/**
	 * 是否开启版本
	 */
	public boolean isVersionTraceable() {
		for (AuditPolicyItem item : auditPolicyItems) {
			if (item.getAttrCodes() == null)
				return item.isHistoryVersion();
		}
		return false;
	}

	/**
	 * 是否需要比较一次值列表
	 * <p>
	 * 只有配置了多条历史跟踪规则，并且存在某规则与默认规则历史跟踪方式不一致时才需要
	 * </p>
	 */
	@SuppressWarnings("unused")
	private boolean needComparaValue() {
		if (this.auditPolicyItems.length == 1)
			return false;

		AuditPolicyItem defaultPolicyItem = getDefaultAuditItem();

		for (AuditPolicyItem item : auditPolicyItems) {
			if (item.getAttrCodes() == null)
				continue;

			if (!item.isAudit())
				continue;

			if (item.isHistoryVersion() != defaultPolicyItem.isHistoryVersion())
				return true;
		}

		return false;
	}

	/**
	 * 添加默认规则
	 */
	public void addDefaultAuditPolicy(AuditPolicyItem defItem) {
		AuditPolicyItem[] items = new AuditPolicyItem[this.auditPolicyItems.length + 1];
		for (int j = 0; j < this.auditPolicyItems.length; j++) {
			items[j] = this.auditPolicyItems[j];
		}
		items[items.length - 1] = defItem;
		this.auditPolicyItems = items;
	}

	/**
	 * 是否需要审计级连新建对象
	 * 
	 */
	public boolean isCascadeAuditNew() {
		return getDefaultAuditItem().isCascadeAuditNew();
	}

}
