/*
 * Records one merge of a source instance into a target instance as a plain mutable bean: the merge
 * id, the source's string and integer ids, the target id and the merge time.
 */
package com.callaria.coredb.entity;

import java.util.Date;

/**
 * 实例合并信息
 * 
 */
public class InstanceMergeInfo {
	private String mergeId;
	private String srcInstId;
	private int srcInstIdInt;
	private String tgtInstId;
	private Date mergeTime;
	
	/**
	 * Leaves every field unset (null, or 0 for srcInstIdInt) so it can be filled through setters.
	 */
	public InstanceMergeInfo() {
	}
	
	/**
	 * Arguments map by position: srcIntId fills srcInstIdInt, and mergeDate fills mergeTime.
	 */
	public InstanceMergeInfo(String mergeId, String srcInstId, int srcIntId, String tgtInstId, Date mergeDate) {
		this.mergeId = mergeId;
		this.srcInstId = srcInstId;
		this.srcInstIdInt = srcIntId;
		this.tgtInstId = tgtInstId;
		this.mergeTime = mergeDate;
	}
	
	public Date getMergeTime() {
		return mergeTime;
	}
	public void setMergeTime(Date mergeTime) {
		this.mergeTime = mergeTime;
	}
	public String getSrcInstId() {
		return srcInstId;
	}
	public void setSrcInstId(String srcInstId) {
		this.srcInstId = srcInstId;
	}
	public String getTgtInstId() {
		return tgtInstId;
	}
	public void setTgtInstId(String tgtInstId) {
		this.tgtInstId = tgtInstId;
	}
	public String getMergeId() {
		return mergeId;
	}
	public void setMergeId(String mergeId) {
		this.mergeId = mergeId;
	}

	public int getSrcInstIdInt() {
		return srcInstIdInt;
	}

	public void setSrcInstIdInt(int srcInstIdInt) {
		this.srcInstIdInt = srcInstIdInt;
	}
}
