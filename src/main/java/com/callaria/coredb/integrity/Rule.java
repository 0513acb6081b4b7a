/*
 * Holds one rule: a source system and class code, key attributes, a chain of LocateRule steps,
 * default attribute values, and which attributes, indicator groups and state types are managed.
 * Whether something is managed is decided by comparing fields by identity with shared sentinel
 * collections, so the "all" sentinels mean everything is managed until a setter replaces them. The
 * indicator lists are searched with binary search, which is why their setters sort the lists they
 * receive.
 */
package com.callaria.coredb.integrity;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.entity.AttributeValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Rule {
	/**
	 * Both attribute sentinels are the same Collections.EMPTY_MAP instance, so identity checks
	 * cannot tell one from the other, while a freshly built empty map counts as an explicit empty
	 * set.
	 */
	static final Map MANAGED_ALL_ATTRS = Collections.EMPTY_MAP;
	static final Map IGNORED_NO_ATTRS = Collections.EMPTY_MAP;
	private String srcSys;
	private String clzCode;
	private boolean locatableBySrc;
	private List<Attr[]> keyAttrs = Collections.emptyList();
	private LocateRule locateRule;

	// 托管所有性能指标组归类标识
	static final List<String> MANAGED_ALL_PERFINDICTORTYPEGROUPS = Collections
			.emptyList();

	// 托管所有特征标识
	static final List<String> MANAGED_ALL_STATEINDICTORTYPES = Collections
			.emptyList();

	// 不托管性能指标组归类标识
	static final List<String> MANAGED_NO_PERFINDICTORTYPEGROUPS = new ArrayList();

	// 不托管特征标识
	static final List<String> MANAGED_NO_STATEINDICTORTYPES = new ArrayList();

	// 托管性能指标组归类标识
	private List<String> managedPerfIndictorTypeGroups = MANAGED_ALL_PERFINDICTORTYPEGROUPS;

	// 托管特征标识
	private List<String> managedStateIndictorTypes = MANAGED_ALL_STATEINDICTORTYPES;

	/**
	 * Default sentinel: until a setter swaps in another map, every attribute code is managed
	 * unless notManagedAttrs lists it.
	 */
	private Map managedAttrs = MANAGED_ALL_ATTRS;
	private Map notManagedAttrs = IGNORED_NO_ATTRS;

	/**
	 * Starts as an immutable empty list; the setter keeps the caller's list, so the caller's later
	 * changes show through the getter's read-only view.
	 */
	private List<AttributeValue> defaultAttributeValues = Collections
			.emptyList();

	public String getSrcSys() {
		return srcSys;
	}

	public void setSrcSys(String srcSys) {
		this.srcSys = srcSys;
	}

	public String getClzCode() {
		return clzCode;
	}

	public void setClzCode(String clzCode) {
		this.clzCode = clzCode;
	}

	public boolean isLocatableBySrc() {
		return locatableBySrc;
	}

	public void setLocatableBySrc(boolean locatableBySrc) {
		this.locatableBySrc = locatableBySrc;
	}

	public List<Attr[]> getKeyAttrs() {
		return keyAttrs;
	}

	public void setKeyAttrs(List<Attr[]> keyAttrs) {
		this.keyAttrs = keyAttrs;
	}

	public LocateRule getLocateRule() {
		return locateRule;
	}

	public void setLocateRule(LocateRule locateRule) {
		this.locateRule = locateRule;
	}

	public Map getNotManagedAttrs() {
		// Returns a read-only view over the live map, not a copy.
		return Collections.unmodifiableMap(notManagedAttrs);
	}

	public void setNotManagedAttrs(Map notManagedAttrs) {
		// Stores the given map as is; passing IGNORED_NO_ATTRS restores the default behaviour.
		this.notManagedAttrs = notManagedAttrs;
	}

	public void setNotManagedAttrs(Attr notManagedAttrs[]) {
		// The first array call replaces the shared sentinel with a private HashMap so the sentinel
		// is never written to; later calls merge, and a repeated name keeps the last Attr.
		if (this.notManagedAttrs == IGNORED_NO_ATTRS)
			this.notManagedAttrs = new HashMap();
		Attr attrs[] = notManagedAttrs;
		int length = attrs.length;
		for (int i = 0; i < length; i++) {
			Attr a = attrs[i];
			this.notManagedAttrs.put(a.name, a);
		}

	}

	public void setManagedAttrs(Map managedAttrs) {
		this.managedAttrs = managedAttrs;
	}

	public void setManagedAttrs(Attr managedAttrs[]) {
		// Same pattern as setNotManagedAttrs; once this runs, isAttrManaged accepts only the
		// listed names, however notManagedAttrs is set.
		if (this.managedAttrs == MANAGED_ALL_ATTRS)
			this.managedAttrs = new HashMap();
		Attr attrs[] = managedAttrs;
		int length = attrs.length;
		for (int i = 0; i < length; i++) {
			Attr a = attrs[i];
			this.managedAttrs.put(a.name, a);
		}

	}

	public Map getManagedAttrs() {
		return Collections.unmodifiableMap(managedAttrs);
	}

	/**
	 * True only while both fields still hold the original sentinels.
	 */
	private boolean isAllAttrsManaged() {
		if (managedAttrs == MANAGED_ALL_ATTRS
				&& notManagedAttrs == IGNORED_NO_ATTRS)
			return true;
		else
			return false;
	}

	/**
	 * Example: with only setNotManagedAttrs given x, code x is unmanaged and y is managed; after
	 * setManagedAttrs given a, code a is managed and every other code is not, whatever
	 * notManagedAttrs holds.
	 */
	public boolean isAttrManaged(String attrCode) {
		if (isAllAttrsManaged())
			return true;
		if (managedAttrs.containsKey(attrCode))
			return true;
		if (managedAttrs == MANAGED_ALL_ATTRS
				&& !notManagedAttrs.containsKey(attrCode))
			return true;
		else
			return false;
	}

	public static class Attr {
		public String name;
		public boolean refer;
		public String dataTypeId;
		public boolean inhert;

		/**
		 * refer is derived once here from dataTypeId through DataTypeMgr, so it does not follow
		 * later changes to the public dataTypeId field.
		 */
		public Attr(String name, String dataTypeId, boolean inhert) {
			this.name = name;
			this.dataTypeId = dataTypeId;
			refer = DataTypeMgr.isReferType(dataTypeId);
			this.inhert = inhert;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * Steps form a singly linked chain through nextLocateRule, and the constructor keeps the given
	 * keyAttrs array, not a copy.
	 */
	public static class LocateRule {
		private Attr keyAttrs[];
		private String templetCode;
		private boolean mulityIgnore;
		private boolean goNext;
		private LocateRule nextLocateRule;

		public LocateRule(Attr keyAttrs[], String templetCode,
				boolean mulityIgnore, boolean goNext, LocateRule nextLocateRule) {
			this.keyAttrs = keyAttrs;
			this.templetCode = templetCode;
			this.goNext = goNext;
			this.mulityIgnore = mulityIgnore;
			this.nextLocateRule = nextLocateRule;
		}

		public Attr[] getKeyAttrs() {
			return keyAttrs;
		}

		public boolean isMulityIgnore() {
			return mulityIgnore;
		}

		public String getTempletCode() {
			return templetCode;
		}

		public LocateRule getNextLocateRule() {
			return nextLocateRule;
		}

		public boolean isGoNext() {
			return goNext;
		}
	}

	/**
	 * 获取托管的性能指标组分类标识列表(已经排序)
	 * 
	 * @return List 集合类型为String
	 */
	public List<String> getManagedPerfIndictorTypeGroups() {
		return Collections.unmodifiableList(managedPerfIndictorTypeGroups);
	}

	/**
	 * 设置托管的性能指标组分类标识列表
	 * 
	 * @param managedPerfIndictorTypeGroups
	 *            集合类型为String
	 */
	public void setManagedPerfIndictorTypeGroups(
			List<String> managedPerfIndictorTypeGroups) {
		// Sorts the caller's list in place and keeps that same list, because
		// isPerfIndictorTypeGroupManaged binary-searches it; passing
		// MANAGED_NO_PERFINDICTORTYPEGROUPS makes every group unmanaged.
		Collections.sort(managedPerfIndictorTypeGroups);
		this.managedPerfIndictorTypeGroups = managedPerfIndictorTypeGroups;
	}

	/**
	 * 获取托管的特征标识列表(已排序)
	 * 
	 * @return List 集合类型为String
	 */
	public List<String> getManagedStateIndictorTypes() {
		return Collections.unmodifiableList(managedStateIndictorTypes);
	}

	/**
	 * 设置托管的特征标识列表
	 * 
	 * @param managedStateIndictorTypes
	 *            集合类型为String
	 */
	public void setManagedStateIndictorTypes(
			List<String> managedStateIndictorTypes) {
		// Sorted in place for the binary search in isStateIndictorTypeManaged; the caller's list
		// is kept, not copied.
		Collections.sort(managedStateIndictorTypes);
		this.managedStateIndictorTypes = managedStateIndictorTypes;
	}

	/**
	 * 性能指标组归类标识是否被托管
	 * 
	 * @param indictorTypeGroupId
	 *            性能指标组归类标识
	 * @return boolean 返回是否被托管
	 */
	public boolean isPerfIndictorTypeGroupManaged(String indictorTypeGroupId) {
		// null becomes an empty string so the search has a key, and the key is lowercased, so
		// stored entries only match when they are lowercase; for example, with [cpu, mem] stored,
		// the query CPU becomes cpu and is found.
		if (null == indictorTypeGroupId || "".equals(indictorTypeGroupId))
			indictorTypeGroupId = "";
		// An identity check against the sentinel; an empty list passed to the setter is not the
		// sentinel, so it manages no group.
		if (managedPerfIndictorTypeGroups == MANAGED_ALL_PERFINDICTORTYPEGROUPS)
			return true;
		if (managedPerfIndictorTypeGroups == MANAGED_NO_PERFINDICTORTYPEGROUPS)
			return false;
		if (Collections.binarySearch(managedPerfIndictorTypeGroups,
				indictorTypeGroupId.toLowerCase()) >= 0)
			return true;
		else
			return false;
	}

	/**
	 * 特征是否在托管列表中
	 * 
	 * @param stateIndictorId
	 *            特征ID
	 * @return boolean 返回是否托管
	 */
	public boolean isStateIndictorTypeManaged(String stateIndictorId) {
		// Same steps as the group check: null becomes an empty string, then the two sentinel tests
		// run, then a lowercased binary search of the sorted list.
		if (null == stateIndictorId || "".equals(stateIndictorId))
			stateIndictorId = "";
		if (managedStateIndictorTypes == MANAGED_ALL_STATEINDICTORTYPES)
			return true;
		if (managedStateIndictorTypes == MANAGED_NO_STATEINDICTORTYPES)
			return false;
		if (Collections.binarySearch(managedStateIndictorTypes,
				stateIndictorId.toLowerCase()) >= 0)
			return true;
		else
			return false;
	}

	public List<AttributeValue> getDefaultAttributeValues() {
		return Collections.unmodifiableList(defaultAttributeValues);
	}

	public void setDefaultAttributeValues(
			List<AttributeValue> defaultAttributeValues) {
		this.defaultAttributeValues = defaultAttributeValues;
	}
}
