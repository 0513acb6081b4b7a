/*
 * Bean for one numeric indicator type: int id, code, name, description, unit, number of decimals
 * and a built-in flag. It does not override equals or hashCode, so two objects with the same id
 * compare as different.
 */
package com.callaria.pmdb.api.model;

/**
 * 性能指标类型。
 */
public class PerfIndicatorType implements IndicatorType {
	private static final long serialVersionUID = 1L;
	/** 主键id */
	private int id;
	/** 指标代码 */
	private String code;
	/** 指标名称 */
	private String name;
	/** 描述 */
	private String descr;
	/** 计量单位 */
	private String unit;
	/** 小数位数 */
	private int decimalsize;
	/** 是否内置 */
	private boolean builtin;

	public PerfIndicatorType() {
	}

	/**
	 * The three consecutive String parameters after code (name, descr, unit) share a type, so a
	 * swapped argument compiles unnoticed.
	 */
	public PerfIndicatorType(int id, String code, String name, String descr, String unit, int decimalsize,
			boolean builtin) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.descr = descr;
		this.unit = unit;
		this.decimalsize = decimalsize;
		this.builtin = builtin;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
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

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public int getDecimalsize() {
		return decimalsize;
	}

	public void setDecimalsize(int decimalsize) {
		// No range check; a negative value is stored as given.
		this.decimalsize = decimalsize;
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
		return String.format("性能指标[id: %d code: %s name: %s unit: %s decimalsize: %d]", id, code, name, unit, decimalsize);
	}
}
