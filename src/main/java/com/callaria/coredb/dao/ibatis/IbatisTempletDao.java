/*
 * Maps templet persistence onto iBATIS statements under the "instance.templet." namespace, and
 * most methods hand their argument straight to one mapped statement. insertTemplet first fills in
 * a generated id, bathUpdateTempletPath packs its arguments into a parameter map with trailing
 * slashes added, and getNextSeqVal runs an update and then a select against the same templet id.
 * Templets in the hierarchy are found by path strings, which the child, subtree and path-rewrite
 * statements take as their parameter.
 */
package com.callaria.coredb.dao.ibatis;

import com.callaria.common.util.UUID;
import com.callaria.coredb.dao.TempletDao;
import com.callaria.coredb.entity.Templet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisTempletDao extends SqlMapClientDaoSupport implements TempletDao {
	/**
	 * Prefix joined to every statement id in this class, so the statement names in the SQL map
	 * must start with it.
	 */
	public static final String NAME_SPACE = "instance.templet."; 
	
	public void deleteTemplet(String id) {
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteTemplet", id);
	}

	/**
	 * An id that is null or "" is replaced by a generated UUID before the insert; a non-empty id
	 * is kept as given, so inserting the same id twice depends on the table's constraints.
	 */
	public void insertTemplet(Templet templet) {
		if (StringUtils.isEmpty(templet.getId()))
			templet.setId(UUID.getUUID());
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertTemplet", templet);
	}

	public List<Templet> selectTemplet(Templet templet) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectTemplet", templet);
	}

	public List<Templet> selectChildTemplets(String path) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectChildTemplets", path);
	}

	public void updateTemplet(Templet templet) {
		getSqlMapClientTemplate().update(NAME_SPACE + "updateTemplet", templet);
	}

	public void bathUpdateTempletPath(String startPath,
			String oldTempletCode, String newTempletCode) {
		// 在路径末尾补一个 /，便于查询出以该路径开始的所有模型
		if (!startPath.endsWith("/"))
			startPath = startPath + "/";
		Map<String, String> map = new HashMap<String, String>();
		map.put("path", startPath);
		// Both codes get the same trailing slash as the path, e.g. "Switch" becomes "Switch/", so
		// the mapped statement receives codes and path with matching endings.
		map.put("oldTempletCode", oldTempletCode + "/");
		map.put("newTempletCode", newTempletCode + "/");
		getSqlMapClientTemplate().update(NAME_SPACE + "bathUpdateTempletPath", map);		
	}

	public Templet loadTemplet(String templetId) {
		return (Templet) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "loadTemplet", templetId);
	}
	
	/**
	 * synchronized keeps the update and select of one call from interleaving with another call on
	 * this same DAO object; it does not cover other processes or other instances.
	 */
	public synchronized int getNextSeqVal(String templetId) {
		// 先递增序号，再读取递增后的值
		getSqlMapClientTemplate().update(NAME_SPACE + "updateSeqVal", templetId);
		Object seqVal = getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectSeqVal", templetId);
		// A null from the select is reported as 1; otherwise the stored value is cast to Integer
		// and unboxed.
		if (seqVal == null)
			return 1;
		else
			return (Integer)seqVal;
	}
	
	public List<Templet> selectAllSubTemplets(String path) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectAllSubTemplets", path);
	}

	public List<Templet> getRootTemplets() {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectRootTemplets");
	}
}
