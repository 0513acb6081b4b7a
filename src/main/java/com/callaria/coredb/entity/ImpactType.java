/*
 * Enumerates four impact kinds, each with an integer code, and maps codes back to their constants.
 */
package com.callaria.coredb.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 影响类型定义
 * 分为4种类型 无影响、依存关系影响、不可用影响、不健康影响
 */
public enum ImpactType {
	无影响(0),
	依存关系影响(1),
	不可用影响(2),
	不健康影响(3);

	private static final Map<Integer, ImpactType> IMPACT_TYPES;
	private int code;

	static {
		IMPACT_TYPES = new HashMap<Integer, ImpactType>();
		for (ImpactType it : ImpactType.values())
			IMPACT_TYPES.put(it.code, it);
	}

	private ImpactType(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * 根据code值获得关联类型
	 */
	public static ImpactType decode(int code) {
		// Reads the map filled from values() at class load; a code with no constant, such as 9,
		// gives null.
		return IMPACT_TYPES.get(code);
	}
}
