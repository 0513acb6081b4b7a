/*
 * Holds one sample of performance indicators for a configuration instance and indicator group at a
 * sample time, keyed by indicator type code. add, get and remove all lower-case the code, so
 * lookups ignore case while each Indicator keeps the code as it was first given. Iterating yields
 * the Indicator values in HashMap order, which is not the order they were added.
 */
package com.callaria.pmdb.api.data;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 指标数据序组
 * 
 */
public class PerfIndicatorGroup implements Serializable, Iterable<PerfIndicatorGroup.Indicator> {
	private static final long serialVersionUID = 1L;
	private String groupCode;
	private Date sampleTime;
	private String instanceId;
	private Map<String, Indicator> indicators = new HashMap<String, Indicator>();

	public PerfIndicatorGroup() {

	}
	
	public PerfIndicatorGroup(String instanceId, String groupCode, Date sampleTime) {
		this.instanceId = instanceId;
		this.groupCode = groupCode;
		this.sampleTime = sampleTime;
	}
	
	public PerfIndicatorGroup(PerfIndicatorGroup orig) {
		this.instanceId = orig.instanceId;
		this.groupCode = orig.groupCode;
		this.sampleTime = orig.sampleTime;
		// The copy gets its own map but shares the Indicator objects, so a later add or remove on
		// either group leaves the other unchanged.
		this.indicators.putAll(orig.indicators);
	}

	public Date getSampleTime() {
		return sampleTime;
	}

	public void setSampleTime(Date occurTime) {
		this.sampleTime = occurTime;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public void add(String typeCode, double value) {
		// Codes that differ only in case share one key: add("CPU", 5) then add("cpu", 7) leaves
		// one entry, with type code "cpu" and value 7. A null code throws NullPointerException.
		indicators.put(typeCode.toLowerCase(), new Indicator(typeCode, value));
	}

	public void clear() {
		indicators.clear();
	}
	
	public Double get(String typeCode) {
		Indicator entry = indicators.get(typeCode.toLowerCase());
		// Returns null when no indicator has this code; the value comes from a primitive double in
		// add, so a stored value is not null.
		return (entry == null ? null : indicators.get(typeCode.toLowerCase()).getValue());
	}
	
	public Double remove(String typeCode) {
		Indicator entry = indicators.remove(typeCode.toLowerCase());
		return (entry == null ? null : entry.getValue());
	}
	
	public int size() {
		return indicators.size();
	}

	public String getGroupCode() {
		return groupCode;
	}

	public void setGroupCode(String groupCode) {
		this.groupCode = groupCode;
	}
	
	public static class Indicator implements Serializable {
		private static final long serialVersionUID = 1L;
		private String typeCode;
		private Double value;

		public Indicator(String typeCode, Double value) {
			this.typeCode = typeCode;
			this.value = value;
		}

		public String getTypeCode() {
			return typeCode;
		}

		public Double getValue() {
			return value;
		}
	}
	
	@Override
	public Iterator<Indicator> iterator() {
		// Iterates the live values view, so adding or removing indicators during iteration makes
		// HashMap throw ConcurrentModificationException.
		return indicators.values().iterator();
	}
}
