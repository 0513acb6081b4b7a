/*
 * Stores instance-source records through iBatis statements in one namespace. Null arguments become
 * no-ops or a null result, so no query runs for them. A probe whose result is cached in a static
 * flag tells callers whether the backing table is present. The insert and timestamp-refresh calls
 * set the record's update time before writing.
 */
package com.callaria.coredb.dao.ibatis;

import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.coredb.dao.InstanceSourceDao;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisInstanceSourceDao extends SqlMapClientDaoSupport implements
		InstanceSourceDao {
	private static final String NAME_SPACE = "instance.objectSource.";

	/**
	 * Shared by every instance of the class: null until the first probe, then fixed for the life
	 * of the class.
	 */
	private static Boolean hasObjSourceTbl = null;

	/**
	 * Holds the most recently constructed instance.
	 */
	static IbatisInstanceSourceDao inst = null;

	public IbatisInstanceSourceDao() {
		inst = this;
	}

	public boolean hasObjSourceTbl() {
		if (hasObjSourceTbl == null) {
			// Any exception from the probe query counts as the table being absent.
			try {
				getSqlMapClientTemplate().queryForObject(
						NAME_SPACE + "hasObjSourceTbl");
				hasObjSourceTbl = true;
			} catch (Exception e) {
				hasObjSourceTbl = false;
			}
		}
		return hasObjSourceTbl.booleanValue();
	}

	public int deleteObjectSource(InstanceSource objSrc) {
		if (objSrc == null)
			return 0;

		return getSqlMapClientTemplate().delete(NAME_SPACE + "deleteObjectSource", objSrc);
	}

	public void insertObjectSource(InstanceSource objSrc) {
		if (objSrc == null)
			return;

		// Only a missing time is filled in; a time the caller supplied is kept.
		if (objSrc.getUpdateTime() == null)
			objSrc.setUpdateTime(new Date());

		getSqlMapClientTemplate().insert(NAME_SPACE + "insertObjectSource", objSrc);
	}

	public List<InstanceSource> selectObjectSource(InstanceSource cond) {
		if (cond == null)
			return null;
		// A null or empty instance ID is rejected with an exception before any query runs.
		if (StringUtils.isEmpty(cond.getInstanceId()))
			throw new RuntimeException("查找来源信息时，配置项对象ID必须提供。");

		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectObjectSource", cond);
	}

	public void updateTime(InstanceSource cond) {
		if (cond == null)
			return;

		// Overwrites the caller's object so the statement writes the current time.
		cond.setUpdateTime(new Date());
		getSqlMapClientTemplate().update(NAME_SPACE + "updateTime", cond);
	}

	public int countObjectSource(InstanceSource cond) {
		return ((Number) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "countObjectSource", cond)).intValue();
	}
	
	
}
