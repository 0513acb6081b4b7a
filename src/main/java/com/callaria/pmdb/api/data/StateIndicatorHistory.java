/*
 * Serializable record of one run of a state indicator, holding an unchanged value from firstTime
 * to lastTime, the value before it, how many samples repeated it and a description, with full and
 * copy constructors.
 */
package com.callaria.pmdb.api.data;

import com.callaria.common.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * 状态指标的一段历史：从firstTime到lastTime状态值保持为value，其间收到count次。
 */
public class StateIndicatorHistory implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 配置项实例ID */
	private String instanceId;
	/** 指标类型代码 */
	private String typeCode;
	/** 本状态值首次出现时间 */
	private Date firstTime;
	/** 本状态值最后出现时间 */
	private Date lastTime;
	/** 状态值 */
	private String value;
	/** 上一个状态值 */
	private String lastValue;
	/** 本状态值出现的次数 */
	private int count;
	/** 描述 */
	private String descr;

	public StateIndicatorHistory() {
	}

	/**
	 * Argument order matters and the compiler cannot catch mistakes: firstTime comes before
	 * lastTime and value before lastValue, both pairs of the same type, so swapping either
	 * silently inverts the record.
	 */
	public StateIndicatorHistory(String instanceId, String typeCode, Date firstTime, Date lastTime, String value,
			String lastValue, int count, String descr) {
		this.instanceId = instanceId;
		this.typeCode = typeCode;
		this.firstTime = firstTime;
		this.lastTime = lastTime;
		this.value = value;
		this.lastValue = lastValue;
		this.count = count;
		this.descr = descr;
	}

	/**
	 * 复制构造，与原对象共用Date。
	 */
	public StateIndicatorHistory(StateIndicatorHistory orig) {
		// Goes through the full constructor, so a new field must be added to both argument lists.
		this(orig.instanceId, orig.typeCode, orig.firstTime, orig.lastTime, orig.value, orig.lastValue, orig.count,
				orig.descr);
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public Date getFirstTime() {
		return firstTime;
	}

	public void setFirstTime(Date firstTime) {
		this.firstTime = firstTime;
	}

	public Date getLastTime() {
		return lastTime;
	}

	public void setLastTime(Date lastTime) {
		this.lastTime = lastTime;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLastValue() {
		return lastValue;
	}

	public void setLastValue(String lastValue) {
		this.lastValue = lastValue;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Plain int with no check; the setter accepts zero or negative counts.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	@Override
	public String toString() {
		// descr is left out of this text, and count uses %d, so it must stay an int or boxed
		// integer.
		return String.format("状态[instanceId: %s typeCode: %s time: %s~%s value: %s lastValue: %s count: %d]",
				instanceId, typeCode, DateUtil.format(firstTime), DateUtil.format(lastTime), value, lastValue, count);
	}
}
