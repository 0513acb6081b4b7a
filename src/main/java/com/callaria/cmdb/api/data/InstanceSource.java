/*
 * Maps an identifier in a source system to an instance id, with an update time carried alongside.
 * Equality and hashing use only the source system, the source id and the instance id, so a
 * changing update time does not change how these objects match in sets or as map keys.
 */
package com.callaria.cmdb.api.data;

import com.callaria.cmdb.api.util.ObjectUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * 配置项来源信息：某来源系统中的某个标识对应的配置项。
 */
public class InstanceSource implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 来源系统。
	 */
	private String srcSys;

	/**
	 * 来源系统中的标识。
	 */
	private String srcId;

	/**
	 * 配置项ID。
	 */
	private String instanceId;

	/**
	 * 更新时间。
	 */
	private Date updateTime;

	public InstanceSource() {
	}

	/**
	 * Leaves instanceId and updateTime null.
	 */
	public InstanceSource(String srcSys, String srcId) {
		this.srcSys = srcSys;
		this.srcId = srcId;
	}

	public InstanceSource(String srcSys, String srcId, String instanceId) {
		this.srcSys = srcSys;
		this.srcId = srcId;
		this.instanceId = instanceId;
	}

	public String getSrcSys() {
		return srcSys;
	}

	public void setSrcSys(String srcSys) {
		this.srcSys = srcSys;
	}

	public String getSrcId() {
		return srcId;
	}

	public void setSrcId(String srcId) {
		this.srcId = srcId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * 来源系统、来源标识及配置项ID都相同时相等，不比较更新时间。
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof InstanceSource))
			return false;
		InstanceSource o = (InstanceSource) obj;
		// Each of the three fields is compared through ObjectUtil.isObjectEquals; updateTime is
		// deliberately not part of the comparison.
		return ObjectUtil.isObjectEquals(srcSys, o.srcSys) && ObjectUtil.isObjectEquals(srcId, o.srcId)
				&& ObjectUtil.isObjectEquals(instanceId, o.instanceId);
	}

	@Override
	public int hashCode() {
		// Starts at 17 and folds in the same three fields as equals with factor 31, a null field
		// adding 0, so equal objects get equal hashes; leaving updateTime out keeps this in step
		// with equals.
		int result = 17;
		result = 31 * result + (srcSys == null ? 0 : srcSys.hashCode());
		result = 31 * result + (srcId == null ? 0 : srcId.hashCode());
		result = 31 * result + (instanceId == null ? 0 : instanceId.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return String.format("来源[srcSys: %s srcId: %s instanceId: %s]", srcSys, srcId, instanceId);
	}
}
