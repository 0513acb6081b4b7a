package com.callaria.coredb.indictor.entity;

/**
 * 性能指标类型分组
 */
public class PerfIndictorTypeGroup implements IndictorType {
	private static final long serialVersionUID = 1L;
	private String id;
	private String code;
	private String name;
	private String descr;
	private boolean builtin;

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
}
