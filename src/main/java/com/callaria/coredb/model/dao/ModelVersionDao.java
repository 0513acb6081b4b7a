/*
 * Declares reading, updating and inserting the stored model version record.
 */
package com.callaria.coredb.model.dao;

import com.callaria.coredb.model.entity.ModelVersion;

public interface ModelVersionDao {
	public ModelVersion getModelVersion();
	
	public void updateModelVersion(ModelVersion modelVersion);
	
	public void insertModelVersion(ModelVersion modelVersion);
}
