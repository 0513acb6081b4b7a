/*
 * Thin iBATIS DAO over Spring's SqlMapClientTemplate: each method forwards to one mapped
 * statement, named by the namespace prefix plus a statement id.
 */
package com.callaria.component.attachedfile.dao;

import com.callaria.component.attachedfile.bean.AttachedFileBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

/**
 * 附件表ITIL_ATTACHEDFILE的访问，sqlmap命名空间attachedfile。
 */
public class AttachedFileDao extends SqlMapClientDaoSupport {
	/**
	 * The trailing dot lets statement ids be appended directly, e.g. "attachedfile.insertFile".
	 */
	public static final String NAME_SPACE = "attachedfile.";

	public void insertFile(AttachedFileBean file) {
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertFile", file);
	}

	@SuppressWarnings("unchecked")
	public List<AttachedFileBean> getFilesByIds(List<String> ids) {
		// Both list methods wrap the ids in a one-entry map under the key "ids", which the mapped
		// statements must reference by that name.
		Map<String, Object> param = Collections.<String, Object> singletonMap("ids", ids);
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectFilesByIds", param);
	}

	public void deleteFilesByIds(List<String> ids) {
		Map<String, Object> param = Collections.<String, Object> singletonMap("ids", ids);
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteFilesByIds", param);
	}
}
