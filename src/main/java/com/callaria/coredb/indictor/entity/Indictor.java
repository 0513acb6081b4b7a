/*
 * Read-only view of one sampled indicator: type id, sample time and instance id.
 */
package com.callaria.coredb.indictor.entity;

import java.io.Serializable;
import java.util.Date;

public interface Indictor extends Serializable {
	public String getTypeId();

	public Date getSampleTime();

	public String getInstanceId();
}
