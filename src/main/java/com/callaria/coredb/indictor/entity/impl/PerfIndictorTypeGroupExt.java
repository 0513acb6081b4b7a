package com.callaria.coredb.indictor.entity.impl;

import com.callaria.coredb.indictor.entity.PerfIndictorTypeGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends PerfIndictorTypeGroup with a list of integer indicator ids.
 */
public class PerfIndictorTypeGroupExt extends PerfIndictorTypeGroup {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts as an empty list, so getIndictorIds returns a list until setIndictorIds replaces it
	 * with whatever it is given.
	 */
	List<Integer> indictorIds = new ArrayList<Integer>();

	public List<Integer> getIndictorIds() {
		return indictorIds;
	}

	public void setIndictorIds(List<Integer> indictorIds) {
		this.indictorIds = indictorIds;
	}
}
