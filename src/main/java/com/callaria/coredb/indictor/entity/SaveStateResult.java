/*
 * Reports whether saving a state value changed it, and the previous value.
 */
package com.callaria.coredb.indictor.entity;

public class SaveStateResult {
	/**
	 * Shared instances with no old value: NOCHANGED reports no change, FIRSTSTATE a change with
	 * nothing before it.
	 */
	public static final SaveStateResult NOCHANGED = new SaveStateResult(false, null);
	public static final SaveStateResult FIRSTSTATE = new SaveStateResult(true, null); 
	private boolean changed;
	private String oldValue;

	public SaveStateResult(boolean changed, String oldValue) {
		this.changed = changed;
		this.oldValue = oldValue;
	}

	public boolean isChanged() {
		return changed;
	}

	public String getOldValue() {
		return oldValue;
	}
}
