/*
 * iBATIS access to the dictionary table through Spring's SqlMapClientTemplate. Every method passes
 * its argument unchanged to one mapped statement under the bizcode namespace, and queryBizCodes
 * takes the bean itself as its condition.
 */
package com.callaria.component.bizcode.dao;

import com.callaria.component.bizcode.bean.impl.BizCodeBean;

import java.util.List;

import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

/**
 * 字典表ITIL_BIZCODE的访问，sqlmap命名空间bizcode。
 */
public class BizCodeDao extends SqlMapClientDaoSupport {
	public static final String NAME_SPACE = "bizcode.";

	public BizCodeBean getBizCodeById(String id) {
		// The cast assumes the statement maps rows to BizCodeBean; an unknown id gives null,
		// because queryForObject returns null when no row is found.
		return (BizCodeBean) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectBizCodeById", id);
	}

	/**
	 * 按条件中非空的id、parentId、dsBusinessName、dsCode、type、module查询，按编码排序
	 */
	@SuppressWarnings("unchecked")
	public List<BizCodeBean> queryBizCodes(BizCodeBean cond) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectBizCodes", cond);
	}

	public void insertBizCode(BizCodeBean bean) {
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertBizCode", bean);
	}

	public void updateBizCode(BizCodeBean bean) {
		getSqlMapClientTemplate().update(NAME_SPACE + "updateBizCode", bean);
	}

	public void deleteBizCodeById(String id) {
		// Deletes a single row; removing a whole subtree is done by the caller, which walks the
		// children and calls this once per id.
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteBizCodeById", id);
	}

	public void deleteBizCodesByBusinessName(String dsBusinessName) {
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteBizCodesByBusinessName", dsBusinessName);
	}
}
