/*
 * Stores which performance indicator groups and state indicators a template is bound to, through
 * Spring's iBatis template. Every statement is named under the classIndicator namespace. The two
 * lookups turn query lists into arrays. The four changes pass the template id, plus a group or
 * indicator id, to mapped statements in a map, and inserts are issued through the template's
 * update call.
 */
package com.callaria.coredb.indictor.dao.ibatis;

import com.callaria.coredb.indictor.dao.ResClassIndictorDao;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

@SuppressWarnings("unchecked")
public class IbatisResClassIndictorDao extends SqlMapClientDaoSupport implements ResClassIndictorDao {

	/**
	 * Prefixed to each statement id, e.g. "classIndicator." + "selectPerfIndicatorTypes", so the
	 * mapping must declare its statements under this namespace.
	 */
	public final static String NAME_SPACE = "classIndicator.";

	public PerfIndicatorTypeGroup[] selectTempletPerfIndicatorTypeGroup(String templetId) {
		List<PerfIndicatorTypeGroup> perfs = (List) getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectPerfIndicatorTypes",
				templetId);
		// A null or empty result both yield a zero-length array, so callers can loop without a
		// null check.
		if (perfs != null && perfs.size() > 0)
			return perfs.toArray(new PerfIndicatorTypeGroup[perfs.size()]);
		else
			return new PerfIndicatorTypeGroup[0];
	}

	public StateIndicatorType[] selectTempletStateIndicatorType(String templetId) {
		List<StateIndicatorType> states = (List) getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectStateIndicatorTypes",
				templetId);
		if (states != null && states.size() > 0)
			return states.toArray(new StateIndicatorType[states.size()]);
		else
			return new StateIndicatorType[0];
	}

	public void deletePerfIndicatorGroupFromTemplet(String templetId, String groupId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("templetId", templetId);
		map.put("groupId", groupId);
		getSqlMapClientTemplate().delete(NAME_SPACE + "deletePerfIndicatorGroup", map);
	}

	public void deleteStateIndicatorGroupFromTemplet(String templetId, int indictorId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("templetId", templetId);
		// The key is "indictorId", not the interface's typeId name, and the mapped statement reads
		// its parameter by this key.
		map.put("indictorId", indictorId);
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteStateIndicatorGroup", map);
	}

	public void insertPerfIndicatorGroupToTemplet(String templetId, String groupId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("templetId", templetId);
		map.put("groupId", groupId);
		// update runs whatever statement is mapped, here the insert of the template-group link,
		// and the returned row count is ignored.
		getSqlMapClientTemplate().update(NAME_SPACE + "insertPerfIndicatorGroup", map);
	}

	public void insertStateIndicatorGroupToTemplet(String templetId, int indictorId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("templetId", templetId);
		map.put("indictorId", indictorId);
		getSqlMapClientTemplate().update(NAME_SPACE + "insertStateIndicatorGroup", map);
	}

}
