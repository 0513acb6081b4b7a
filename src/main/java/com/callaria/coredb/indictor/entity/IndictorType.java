/*
 * Read-only description of an indicator type: id, code, name, description and built-in flag.
 */
package com.callaria.coredb.indictor.entity;

import java.io.Serializable;

public interface IndictorType extends Serializable {
	public String getId();
	public String getCode();
	public String getName();
	public String getDescr();
	public boolean isBuiltin();
}
