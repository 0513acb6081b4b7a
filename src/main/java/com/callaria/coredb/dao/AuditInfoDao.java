/*
 * Reads and writes AuditInfo records, where a select takes an AuditInfo and returns a list and an
 * insert takes one AuditInfo.
 */
package com.callaria.coredb.dao;

import com.callaria.coredb.entity.AuditInfo;

import java.util.List;

public interface AuditInfoDao {

	public List<AuditInfo> selectAuditInfo(AuditInfo auditInfo);

	public void insertAuditInfo(AuditInfo auditInfo);
	
}
