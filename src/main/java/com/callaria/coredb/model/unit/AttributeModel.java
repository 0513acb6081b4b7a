/*
 * Flat model unit for AttributeBean with no children; it reports create priority 10 instead of the
 * default.
 */
package com.callaria.coredb.model.unit;

import com.callaria.coredb.entity.impl.AttributeBean;

public class AttributeModel extends AbstractModelUnit
{
	public AttributeModel()
	{
	}
	
	public AttributeModel(AttributeBean coredbObject)
	{
		super(coredbObject);
	}

	public int getCreatePriority()
	{
		return 10;
	}
}
