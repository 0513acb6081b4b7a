/*
 * Implements RelationshipDao by running named iBATIS statements through Spring's
 * SqlMapClientTemplate. Adding a type inserts its row and then runs createReference twice, keyed
 * by the type's code. Both array lookups return null rather than an empty array when no rows
 * match.
 */
package com.callaria.cmdb.impl.dao.ibatis;

import com.callaria.cmdb.api.model.RelationshipTypeMatchItem;
import com.callaria.cmdb.impl.dao.RelationshipDao;
import com.callaria.cmdb.impl.entity.RelationshipTypeExt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisRelationshipDao extends SqlMapClientDaoSupport implements RelationshipDao {
	/**
	 * Prepended to every statement id, so "addType" runs "relationship.addType"; the SQL map must
	 * declare statements under this prefix.
	 */
	public static final String NAME_SPACE = "relationship.";

	public void addType(RelationshipTypeExt rt) {
		getSqlMapClientTemplate().insert(NAME_SPACE + "addType", rt);
		Map<String, String> param = new HashMap<String, String>();
		param.put("type", "inst");
		// The type's code is passed as tableName, so the reference statements are built from the
		// code, not the id.
		param.put("tableName", rt.getCode());
		getSqlMapClientTemplate().insert(NAME_SPACE + "createReference", param);
		// The same map is reused, so the second call keeps tableName and changes only type from
		// "inst" to "real". Both calls run after the type row is inserted.
		param.put("type", "real");
		getSqlMapClientTemplate().insert(NAME_SPACE + "createReference", param);
	}

	public void updateType(RelationshipTypeExt rt) {
		getSqlMapClientTemplate().update(NAME_SPACE + "updateType", rt);
	}

	public void deleteTypeByPath(String path) {
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteTypeByPath", path);
	}

	public RelationshipTypeExt getTypeById(String id) {
		return (RelationshipTypeExt) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "getTypeById", id);
	}

	public RelationshipTypeExt[] getTypeByTemplate(String srcTemplateId, String destTemplateId) {
		RelationshipTypeExt param = new RelationshipTypeExt();
		param.setSrcTemplateId(srcTemplateId);
		param.setDestTemplateId(destTemplateId);
		List<?> result = getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "getTypeByTemplate", param);
		// Callers must null-check, because zero rows give null, not an empty array.
		return (result == null || result.isEmpty()) ? null : (RelationshipTypeExt[]) result
				.toArray(new RelationshipTypeExt[0]);
	}

	public RelationshipTypeMatchItem[] getTypeByMatch(String srcTemplateCode, String destTemplateCode,
			boolean included) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("srcTemplateCode", srcTemplateCode);
		param.put("destTemplateCode", destTemplateCode);
		// The boolean is autoboxed and stored under "includeReverse", the key the SQL statement
		// reads.
		param.put("includeReverse", included);
		List<?> result = getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "getTypeByMatch", param);
		return (result == null || result.isEmpty()) ? null : (RelationshipTypeMatchItem[]) result
				.toArray(new RelationshipTypeMatchItem[0]);
	}

}
