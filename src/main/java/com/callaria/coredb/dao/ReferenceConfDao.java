/*
 * Stores ReferenceConf entries with insert, delete by id string, and a select that takes a
 * ReferenceConf and returns a list.
 */
package com.callaria.coredb.dao;

import com.callaria.coredb.entity.ReferenceConf;

import java.util.List;

public interface ReferenceConfDao {
	public void insertReferenceConf(ReferenceConf referenceConf);

	public void deleteReferenceConf(String referenceConfId);

	public List<ReferenceConf> selectReferenceConf(ReferenceConf referenceConf);

}
