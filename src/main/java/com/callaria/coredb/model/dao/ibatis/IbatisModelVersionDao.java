/*
 * Implements model version storage through Spring's iBATIS SQL map template, each method running
 * one mapped statement from the "coredb.model." namespace.
 */
package com.callaria.coredb.model.dao.ibatis;

import com.callaria.coredb.model.dao.ModelVersionDao;
import com.callaria.coredb.model.entity.ModelVersion;

import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisModelVersionDao extends SqlMapClientDaoSupport implements ModelVersionDao {
	/**
	 * Prefixed to each statement id, giving for example "coredb.model.getModelVersion", so it must
	 * match the namespace used in the SQL map.
	 */
	private static final String NAME_SPACE = "coredb.model.";
	
	
	/**
	 * The result is cast to ModelVersion; when the statement returns no row the result is null.
	 */
	public ModelVersion getModelVersion() {
		return (ModelVersion) this.getSqlMapClientTemplate().queryForObject(NAME_SPACE+"getModelVersion");
	}

	public void updateModelVersion(ModelVersion modelVersion) {
		this.getSqlMapClientTemplate().update(NAME_SPACE+"updateModelVersion", modelVersion);
	}

	public void insertModelVersion(ModelVersion modelVersion) {
		this.getSqlMapClientTemplate().insert(NAME_SPACE+"insertModelVersion", modelVersion);
	}

	
}
