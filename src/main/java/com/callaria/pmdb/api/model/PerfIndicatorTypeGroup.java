/*
 * Bean for a group of numeric indicator types with String id, code, name, description and built-in
 * flag; identity is defined by id alone through equals and hashCode.
 */
package com.callaria.pmdb.api.model;

import java.io.Serializable;

/**
 * 性能指标组，同组的性能指标一起采样、保存。
 */
public class PerfIndicatorTypeGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 主键id */
	private String id;
	/** 指标组代码 */
	private String code;
	/** 指标组名称 */
	private String name;
	/** 描述 */
	private String descr;
	/** 是否内置 */
	private boolean builtin;

	public PerfIndicatorTypeGroup() {
	}

	public PerfIndicatorTypeGroup(String id, String code, String name, String descr, boolean builtin) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.descr = descr;
		this.builtin = builtin;
	}

	/**
	 * 只按id比较，id为null时只与自身相等。
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof PerfIndicatorTypeGroup))
			return false;
		PerfIndicatorTypeGroup o = (PerfIndicatorTypeGroup) obj;
		// Two groups with id "g1" are equal even if their code or name differ; a null id never
		// matches another object.
		return id != null && id.equals(o.id);
	}

	@Override
	public int hashCode() {
		// The identity hash for a null id agrees with equals, which then matches only the object
		// itself. Changing id while the object sits in a hash set or map key moves its hash, so it
		// is no longer found there.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public boolean isBuiltin() {
		return builtin;
	}

	public void setBuiltin(boolean builtin) {
		this.builtin = builtin;
	}

	@Override
	public String toString() {
		// Leaves descr and builtin out of the text.
		return String.format("性能指标组[id: %s code: %s name: %s]", id, code, name);
	}
}
