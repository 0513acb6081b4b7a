/*
 * Keeps, for each thread separately, a map from field name to the AttributeForDb computed for that
 * field. setPreProcessResult replaces the current thread's map, extractUsefulValueFromThreadLocal
 * filters it down to changed attributes that the given templet still has, and clear sets it back
 * to null. A value stays on its thread until the same thread calls clear or sets it again.
 */
package com.callaria.coredb.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按线程保存模型字段签名后计算出来的结果集，以字段名为键
 */
public class AttributePreprocessResultStore {

	/**
	 * Static and shared by all callers; a thread that has never set a value reads null.
	 */
	private static ThreadLocal<Map<String, AttributeForDb>> attributeForDbMap = new ThreadLocal<Map<String, AttributeForDb>>();

	/**
	 * 设置模型字段签名后计算出来的结果集
	 */
	public static void setPreProcessResult(
			List<AttributeForDb> attributeForDbList) {
		// Entries are keyed by AttributeForDb.getName; with duplicate names, the later list
		// element wins.
		Map<String, AttributeForDb> attributeForDbMap = extractMap(attributeForDbList);
		AttributePreprocessResultStore.attributeForDbMap
				.set(attributeForDbMap);
	}

	/**
	 * 获取模型字段签名后计算出来的结果集
	 */
	public static Map<String, AttributeForDb> getPreProcessResult() {
		return attributeForDbMap.get();
	}

	/**
	 * 抽取出模型更新签名必须要重计算的值
	 * 
	 */
	public static List<AttributeForDb> extractUsefulValueFromThreadLocal(
			List<Attribute> changedAttributes, Templet templet) {
		List<AttributeForDb> attributeForDbList = new ArrayList<AttributeForDb>();
		// A null or empty change list returns an empty list without touching the thread's map or
		// the templet.
		if (changedAttributes == null || changedAttributes.isEmpty()) {
			return attributeForDbList;
		}
		Map<String, AttributeForDb> currentMap = getPreProcessResult();
		// Null when this thread never set a result or has called clear.
		if (currentMap == null) {
			return attributeForDbList;
		}
		for (Attribute attr : changedAttributes) {
			// An attribute's code is matched against the name keys, and the templet must also hold
			// an attribute with that code. Example: with keys {a, b}, changed codes [b, c] and a
			// templet that has b, the result is [b's entry]. The templet is read only when the
			// change list is non-empty and a map is set, and it must be non-null in that case.
			if (currentMap.containsKey(attr.getCode())
					&& (templet.getAttribute(attr.getCode()) != null)) {
				attributeForDbList.add(currentMap.get(attr.getCode()));
			}
		}
		return attributeForDbList;

	}

	/**
	 * Always returns a new HashMap, empty for null or empty input.
	 */
	private static Map<String, AttributeForDb> extractMap(
			List<AttributeForDb> attributeForDbList) {
		Map<String, AttributeForDb> map = new HashMap<String, AttributeForDb>();
		if (attributeForDbList == null || attributeForDbList.isEmpty()) {
			return map;
		}
		for (AttributeForDb attrForDb : attributeForDbList) {
			map.put(attrForDb.getName(), attrForDb);
		}
		return map;
	}

	/**
	 * Clears this thread's entry by setting it to null.
	 */
	public static void clear() {
		AttributePreprocessResultStore.attributeForDbMap.set(null);
	}
}
