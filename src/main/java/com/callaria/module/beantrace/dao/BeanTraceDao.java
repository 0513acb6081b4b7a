/*
 * Reads and writes the version table and its property table through the iBATIS sqlmap statements
 * of the beantrace namespace, using Spring's SqlMapClientTemplate. BeanTraceFacade inserts one
 * version row and then its property rows, queries versions and property rows with a TracedResult
 * as condition, and updates status or deletes. The SqlMapClient must be set on this DaoSupport
 * before any call.
 */
package com.callaria.module.beantrace.dao;

import com.callaria.module.beantrace.bean.TracedResult;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.orm.ibatis.SqlMapClientCallback;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

import com.ibatis.sqlmap.client.SqlMapExecutor;

/**
 * 版本追踪表ITIL_TRACED_RESULT（版本）与ITIL_TRACED_PROPERTY（版本的属性）的访问，sqlmap命名空间beantrace。
 */
public class BeanTraceDao extends SqlMapClientDaoSupport {
	public static final String NAME_SPACE = "beantrace.";

	public void insertTracedResult(TracedResult result) {
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertTracedResult", result);
	}

	/**
	 * 批量插入属性行，每行的键：id、resultId、parentId、compIndex、propOrder、name、label、value、displayValue、dynamic
	 */
	public void insertTracedProperties(final List<Map<String, Object>> rows) {
		getSqlMapClientTemplate().execute(new SqlMapClientCallback<Object>() {
			public Object doInSqlMapClient(SqlMapExecutor executor) throws SQLException {
				// All property inserts are queued in one batch and sent together by executeBatch
				// instead of one statement per row.
				executor.startBatch();
				for (Map<String, Object> row : rows)
					executor.insert(NAME_SPACE + "insertTracedProperty", row);
				executor.executeBatch();
				// The callback has no result to hand back.
				return null;
			}
		});
	}

	/**
	 * 按条件中非空的id、beanType、beanId、version、trunkType、trunkId、status查询，按记录时间排序
	 */
	@SuppressWarnings("unchecked")
	public List<TracedResult> queryTracedResults(TracedResult cond) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectTracedResults", cond);
	}

	/**
	 * 对象已用过的全部版本号
	 */
	@SuppressWarnings("unchecked")
	public List<String> queryVersions(TracedResult cond) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectVersions", cond);
	}

	/**
	 * 符合条件的版本的全部属性行，按版本及属性顺序排序
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> queryTracedProperties(TracedResult cond) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectTracedProperties", cond);
	}

	public void updateTracedResultStatus(TracedResult result) {
		getSqlMapClientTemplate().update(NAME_SPACE + "updateTracedResultStatus", result);
	}

	/**
	 * 删除符合条件的版本及其属性
	 */
	public void deleteTracedResults(TracedResult cond) {
		// Both deletes use the same condition; the property rows are removed before the version
		// rows they belong to.
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteTracedProperties", cond);
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteTracedResults", cond);
	}
}
