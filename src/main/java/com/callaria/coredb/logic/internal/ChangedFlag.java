/*
 * Holds the result of comparing an incoming instance with its stored copy. changed means the
 * change must be traced, and hasAttachment means an attached file changed. Either one makes
 * needUpdate true. The changed attributes are kept in two lists, split by whether each attribute
 * is public.
 */
package com.callaria.coredb.logic.internal;

import com.callaria.coredb.entity.Attribute;

import java.util.LinkedList;
import java.util.List;

public class ChangedFlag{
	boolean changed;
	
	/**
	 * 是否包含附件标识位。
	 */
	boolean hasAttachment;
	
	// 改变的公共属性集合
	private List<Attribute> changedPublicAttributeList = new LinkedList<Attribute>();
	// 改变的非公共属性集合
	private List<Attribute> changedNonePublicAttributeList = new LinkedList<Attribute>();
	
	/**
	 * With this constructor both attribute lists start empty.
	 */
	ChangedFlag(boolean changed, boolean hasAttachment){
		this.changed = changed;
		this.hasAttachment = hasAttachment;
	}
	
	ChangedFlag(boolean changed, boolean hasAttachment, 
			List<Attribute> changedPublicAttributeList, List<Attribute> changedNonePublicAttributeList){
		this.changed = changed;
		this.hasAttachment = hasAttachment;
		// The caller's lists are stored by reference, so later changes to them show through the
		// getters.
		this.changedPublicAttributeList = changedPublicAttributeList;
		this.changedNonePublicAttributeList = changedNonePublicAttributeList;
	}
	
	/**
	 * 数据是否改变，是否需要更新。
	 * @return 是否需要更新。
	 */
	public boolean needUpdate(){
		// For example, changed=false and hasAttachment=true gives needUpdate true and needTraced
		// false.
		return changed || hasAttachment;
	}
	
	/**
	 * 数据是否改变，是否需要跟踪。
	 * @return 是否需要跟踪。
	 */
	public boolean needTraced(){
		return changed;
	}
	
	public List<Attribute> getChangedNonePublicAttributeList() {
		return changedNonePublicAttributeList;
	}

	public void setChangedNonePublicAttributeList(
			List<Attribute> changedNonePublicAttributeList) {
		this.changedNonePublicAttributeList = changedNonePublicAttributeList;
	}

	public List<Attribute> getChangedPublicAttributeList() {
		return changedPublicAttributeList;
	}

	public void setChangedPublicAttributeList(
			List<Attribute> changedPublicAttributeList) {
		this.changedPublicAttributeList = changedPublicAttributeList;
	}
	
	/**
	 * 数据是否改变，是否需要跟踪。
	 * @param flag 是否需要跟踪。
	 */
	public void setNeedTraced(boolean flag) {
		// Only changed is altered, so calling this with false keeps needUpdate true when
		// hasAttachment is set.
		this.changed = flag;
	}
}
