/*
 * Exposes the Spring iBatis template typed as the paging template; the cast throws unless the
 * configured template is a PageSupportSqlMapClientTemplate.
 */
package com.callaria.coredb.environment.spring;

import com.callaria.component.pagination.spring.PageSupportSqlMapClientTemplate;

import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class PagedSqlMapClientDaoSupport extends SqlMapClientDaoSupport {
	public PageSupportSqlMapClientTemplate getPagedSqlMapClientTemplate() {
		return (PageSupportSqlMapClientTemplate) getSqlMapClientTemplate();
	}
	
}
