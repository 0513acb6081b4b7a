/*
 * Serializable, read-only contract shared by indicator type models.
 */
package com.callaria.pmdb.api.model;

import java.io.Serializable;

public interface IndicatorType extends Serializable {
	int getId();

	String getCode();

	String getName();
	
	String getDescr();
	
	boolean isBuiltin();
	
}
