/*
 * Lists and inserts audit records through iBatis, forming each statement id from the
 * "instance.audit." prefix and passing the argument as the statement parameter.
 */
package com.callaria.coredb.dao.ibatis;

import com.callaria.coredb.dao.AuditInfoDao;
import com.callaria.coredb.entity.AuditInfo;

import java.util.List;

import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisAuditInfoDao extends SqlMapClientDaoSupport implements AuditInfoDao {
	private static final String NAME_SPACE = "instance.audit.";

	public List<AuditInfo> selectAuditInfo(AuditInfo cond) {
		// cond is the only filter passed in, and the mapped statement decides which of its fields
		// apply.
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectAuditInfo", cond);
	}

	public void insertAuditInfo(AuditInfo auditInfo) {
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertAuditInfo", auditInfo);
	}
}
