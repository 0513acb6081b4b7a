/*
 * Collects the performance indicators sampled for one instance at one time, under a group id, in
 * insertion order. Type ids act as keys: adding a second indicator with a type id already present
 * is refused. Lookup and removal scan the list, comparing type ids with ObjectUtil.isObjectEquals.
 */
package com.callaria.coredb.indictor.entity;

import com.callaria.coredb.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PerfIndictorGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	private String groupId;
	private String instanceId;
	private List<PerfIndictor> indictors;
	private Date sampleTime;

	public PerfIndictorGroup() {
		indictors = new ArrayList<PerfIndictor>();
	}

	public Date getSampleTime() {
		return sampleTime;
	}

	public void setSampleTime(Date sampleTime) {
		this.sampleTime = sampleTime;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public boolean addIndictor(PerfIndictor indictor) {
		// Returns false and leaves the list unchanged when an indicator with the same type id is
		// already held; a null indicator throws NullPointerException here.
		if (getIndictor(indictor.getTypeId()) != null)
			return false;
		return indictors.add(indictor);
	}

	public void clearIndictor() {
		indictors.clear();
	}

	public PerfIndictor getIndictor(int index) {
		// Throws IndexOutOfBoundsException when index is outside 0 to size()-1.
		return indictors.get(index);
	}

	public PerfIndictor getIndictor(String indictorTypeId) {
		PerfIndictor indictor;
		for (Iterator<PerfIndictor> iter = indictors.iterator(); iter.hasNext();) {
			indictor = iter.next();
			if (ObjectUtil.isObjectEquals(indictor.getTypeId(), indictorTypeId))
				return indictor;
		}

		return null;
	}

	public boolean removeIndictor(String indictorTypeId) {
		PerfIndictor indictor;
		for (Iterator<PerfIndictor> iter = indictors.iterator(); iter.hasNext();) {
			indictor = iter.next();
			// Stops at the first match; because addIndictor rejects duplicate type ids, there is
			// at most one.
			if (ObjectUtil.isObjectEquals(indictor.getTypeId(), indictorTypeId)) {
				iter.remove();
				return true;
			}
		}

		return false;
	}

	public int size() {
		return indictors.size();
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public PerfIndictor[] toArray() {
		// Returns a new array on each call, so changing the array does not change the group,
		// though the indicator objects are shared.
		return (PerfIndictor[]) indictors.toArray(new PerfIndictor[0]);
	}
}
