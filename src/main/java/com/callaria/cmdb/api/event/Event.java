package com.callaria.cmdb.api.event;

import com.callaria.cmdb.api.util.ObjectSerializable;

/**
 * Gives every event a type name taken from the simple name of its runtime class.
 */
public abstract class Event implements ObjectSerializable {

	public String getType() {
		return getClass().getSimpleName();
	}

}
