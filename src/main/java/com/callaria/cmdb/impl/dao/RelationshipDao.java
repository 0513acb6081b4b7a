/*
 * Declares storage operations for relationship types, looked up by id or by a source/destination
 * template pair, or matched by template codes with an option to include the reverse direction.
 */
package com.callaria.cmdb.impl.dao;

import com.callaria.cmdb.api.model.RelationshipTypeMatchItem;
import com.callaria.cmdb.impl.entity.RelationshipTypeExt;

public interface RelationshipDao {
	public void addType(RelationshipTypeExt rt);

	public void updateType(RelationshipTypeExt rt);

	public void deleteTypeByPath(String path);

	public RelationshipTypeExt getTypeById(String id);

	public RelationshipTypeExt[] getTypeByTemplate(String srcTemplateId, String destTemplateId);

	/**
	 * The iBATIS implementation passes included to its query as includeReverse.
	 */
	public RelationshipTypeMatchItem[] getTypeByMatch(String srcTemplateCode, String destTemplateCode, boolean included);
	
}
