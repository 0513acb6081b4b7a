/*
 * Carries a changed performance indicator group with its templet id; both are set only in the
 * constructor, though the group itself stays mutable through its own methods.
 */
package com.callaria.coredb.indictor.entity;

import java.io.Serializable;

public class PerfIndictorGroupChangedEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	private String templetId;
	private PerfIndictorGroup perfIndictorGroup;

	public PerfIndictorGroupChangedEvent(String templetId, PerfIndictorGroup perfIndictorGroup) {
		this.templetId = templetId;
		this.perfIndictorGroup = perfIndictorGroup;
	}

	public PerfIndictorGroup getPerfIndictorGroup() {
		return perfIndictorGroup;
	}

	public String getTempletId() {
		return templetId;
	}
}
