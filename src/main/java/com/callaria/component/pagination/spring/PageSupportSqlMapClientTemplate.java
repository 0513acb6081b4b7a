/*
 * Adds paged queries to Spring's iBATIS template. The page index comes from the calling thread's
 * PageInfoWrapper. The total is counted by running the same statement and counting its rows,
 * unless a count is given. The page itself is fetched with skip and max arguments and returned as
 * a DefaultPagedList.
 */
package com.callaria.component.pagination.spring;

import com.callaria.component.pagination.DefaultPagedList;
import com.callaria.component.pagination.PageInfoWrapper;

import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.Collections;
import java.util.List;

import org.springframework.orm.ibatis.SqlMapClientTemplate;

/**
 * 支持分页查询的SqlMapClientTemplate，DAO的sqlMapClientTemplate须配置为本类。
 */
public class PageSupportSqlMapClientTemplate extends SqlMapClientTemplate {

	/**
	 * 分页查询，记录总数由查询统计。
	 * 
	 * @see #queryForPaginatedList(String, Object, int, int)
	 */
	public List queryForPaginatedList(String statementName, Object parameterObject, int pageSize) {
		return queryForPaginatedList(statementName, parameterObject, pageSize, -1);
	}

	/**
	 * 分页查询。页号取本线程当前的分页信息（{@link PageInfoWrapper#current()}，其每页记录数须与pageSize相同，
	 * 否则取第0页）；请求页超出末页时返回末页，{@link DefaultPagedList#getPageIndex()}为实际页号。
	 * 
	 * @param pageSize
	 *            每页记录数，小于1表示不分页
	 * @param recordCount
	 *            已知的记录总数，小于1表示未知，以同一语句统计
	 * @return DefaultPagedList
	 */
	public List queryForPaginatedList(String statementName, Object parameterObject, int pageSize,
			int recordCount) {
		if (pageSize < 1)
			pageSize = Integer.MAX_VALUE;
		PageInfoWrapper page = PageInfoWrapper.current();
		// The thread's page info is used only when its page size equals this call's page size; a
		// negative page index is raised to 0.
		int pageIndex = page != null && page.getPageSize() == pageSize ? Math.max(page.getCurPage(), 0) : 0;

		int count = recordCount > 0 ? recordCount : countRecords(statementName, parameterObject);
		// E.g. 45 records at 20 per page give lastPage (45-1)/20 = 2, so a request for page 5 is
		// clamped to 2 and returns records 40 to 44; when not paging, lastPage is 0, so the offset
		// stays 0.
		int lastPage = count == 0 ? 0 : (count - 1) / pageSize;
		if (pageIndex > lastPage)
			pageIndex = lastPage;
		// With zero records, the page query is skipped.
		List records = count == 0 ? Collections.EMPTY_LIST
				: queryForList(statementName, parameterObject, pageIndex * pageSize, pageSize);
		return new DefaultPagedList(records, pageIndex, count);
	}

	/**
	 * 执行语句并计数其结果行。
	 */
	private int countRecords(String statementName, Object parameterObject) {
		// The one-element array lets the anonymous handler increment a counter that the method can
		// read; every row of the full statement is fetched just to count it.
		final int[] count = { 0 };
		queryWithRowHandler(statementName, parameterObject, new RowHandler() {
			public void handleRow(Object row) {
				count[0]++;
			}
		});
		return count[0];
	}
}
