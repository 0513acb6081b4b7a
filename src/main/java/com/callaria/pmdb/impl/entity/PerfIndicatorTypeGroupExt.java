/*
 * Extends a performance indicator group with a list of indicator ids, which starts empty.
 */
package com.callaria.pmdb.impl.entity;

import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 性能指标分类的信息扩展。
 *
 */
public class PerfIndicatorTypeGroupExt extends PerfIndicatorTypeGroup {
	private static final long serialVersionUID = 1L;
	
	List<Integer> indictorIds = new ArrayList<Integer>();

	public List<Integer> getIndictorIds() {
		return indictorIds;
	}

	public void setIndictorIds(List<Integer> indictorIds) {
		// Stores the given reference without copying, so passing null makes the getter return
		// null.
		this.indictorIds = indictorIds;
	}

}
