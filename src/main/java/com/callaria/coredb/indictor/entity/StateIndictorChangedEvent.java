/*
 * Pairs a templet id with a changed state indicator; both are fixed at construction and exposed
 * only through getters.
 */
package com.callaria.coredb.indictor.entity;

import java.io.Serializable;

public class StateIndictorChangedEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	private String templetId;
	private StateIndictor stateIndictor;

	public StateIndictorChangedEvent(String templetId, StateIndictor stateIndictor) {
		this.templetId = templetId;
		this.stateIndictor = stateIndictor;
	}

	public StateIndictor getStateIndictor() {
		return stateIndictor;
	}

	public String getTempletId() {
		return templetId;
	}
}
