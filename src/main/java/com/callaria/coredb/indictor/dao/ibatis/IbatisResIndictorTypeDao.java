/*
 * Persists indicator types through iBATIS mapped statements, with state and performance types
 * handled by parallel select, insert and update methods. Dictionary items belonging to a type are
 * read and written through the same template. When an insert carries a caller-supplied positive
 * id, a follow-up step compares the largest stored id with the sequence's next value and moves the
 * sequence past that id. List queries are returned as arrays that are empty rather than null.
 */
package com.callaria.coredb.indictor.dao.ibatis;

import com.callaria.coredb.indictor.dao.ResIndictorTypeDao;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.api.model.StateIndicatorTypeDictItem;
import com.callaria.pmdb.impl.entity.IndicatorTypeEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisResIndictorTypeDao extends SqlMapClientDaoSupport implements ResIndictorTypeDao {

	/**
	 * Prefix placed before every statement id passed to the template, so each lookup in the SQL
	 * map uses the combined name.
	 */
	public static final String NAME_SPACE = "indictorType.";

	public void deleteIndicatorType(int typeId) {
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteIndicatorType", new Integer(typeId));
	}

	public StateIndicatorType selectStateIndicatorType(int typeId) {
		// Returns whatever the mapped statement yields, cast to the state type; a result of
		// another type fails with ClassCastException.
		return (StateIndicatorType) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectStateIndicatorType", typeId);
	}

	public PerfIndicatorType selectPerfIndicatorType(int typeId) {
		return (PerfIndicatorType) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectPerfIndicatorType", typeId);
	}

	public void insertStateIndicatorType(StateIndicatorType type) {
		// A positive id given before the insert may be ahead of the sequence, so the sequence is
		// moved forward; otherwise the sequence is left alone.
		boolean idGiven = type.getId() > 0;
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertStateIndicatorType", type);
		if (!idGiven)
			return;
		maintainsInditorIdSequence();
	}

	/**
	 * Both queries must return a non-null integer, since each result is unboxed to an int.
	 * Example: with a largest id of 120 and a next value of 100, the increment becomes 20, one
	 * value is drawn to apply it, and the increment goes back to 1. When the largest id is not
	 * above the next value, nothing changes.
	 */
	private void maintainsInditorIdSequence() {
		int maxId = (Integer) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectMaxIndicatorId");
		int nextSequence = (Integer) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectIdSequenceNext");
		if (maxId > nextSequence) {
			// update
			int increment = maxId - nextSequence;
			getSqlMapClientTemplate().update(NAME_SPACE + "updateIndicatorSequenceIncrement", increment);
			// advanced
			getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectIdSequenceNext");
			// reset increment
			getSqlMapClientTemplate().update(NAME_SPACE + "updateIndicatorSequenceIncrement", 1);
		}
	}

	public void insertPerfIndicatorType(PerfIndicatorType type) {
		// Both insert paths run the same sequence step, so state and performance types are checked
		// against one id sequence.
		boolean idGiven = type.getId() > 0;
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertPerfIndicatorType", type);
		if (!idGiven)
			return;
		maintainsInditorIdSequence();
	}

	public void updateStateIndicatorType(StateIndicatorType type) {
		getSqlMapClientTemplate().update(NAME_SPACE + "updateStateIndicatorType", type);
	}

	public void updatePerfIndicatorType(PerfIndicatorType type) {
		getSqlMapClientTemplate().update(NAME_SPACE + "updatePerfIndicatorType", type);
	}

	public PerfIndicatorType selectPerfIndicatorTypeByCode(String typeCode) {
		return (PerfIndicatorType) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectPerfIndicatorTypeByCode", typeCode);
	}

	public StateIndicatorType selectStateIndicatorTypeByCode(String typeCode) {
		return (StateIndicatorType) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectStateIndicatorTypeByCode", typeCode);
	}

	public StateIndicatorTypeDictItem[] getIndicatorDictByType(int typeId) {
		List<?> result = getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "selectIndicatorDictByType", typeId);
		// A null or empty result becomes a zero-length array, so callers never receive null.
		if (result == null || result.isEmpty())
			return new StateIndicatorTypeDictItem[0];
		else
			return result.toArray(new StateIndicatorTypeDictItem[0]);
	}

	@SuppressWarnings("unchecked")
	public List<StateIndicatorType> selectAllStateIndicatorType() {
		// The parameter is the state type's code from IndicatorTypeEnum; the unchecked cast relies
		// on the statement returning only state types.
		return getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "selectAllStateIndicatorType",
				IndicatorTypeEnum.STATE.getType());
	}

	@SuppressWarnings("unchecked")
	public List<PerfIndicatorType> selectAllPerfIndicatorType() {
		// Same pattern as the state query, filtered by the performance type's code.
		return getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "selectAllPerfIndicatorType",
				IndicatorTypeEnum.PERF.getType());
	}

	public void insertIndicatorDict(StateIndicatorTypeDictItem stateDictEntry) {
		getSqlMapClientTemplate()
				.insert(NAME_SPACE + "insertIndicatorDict", stateDictEntry);
	}

	public void updateIndicatorDict(StateIndicatorTypeDictItem stateDictEntry) {
		getSqlMapClientTemplate()
				.update(NAME_SPACE + "updateIndicatorDict", stateDictEntry);
	}

	public void deleteIndicatorDict(StateIndicatorTypeDictItem stateDictEntry) {
		getSqlMapClientTemplate()
				.delete(NAME_SPACE + "deleteIndicatorDict", stateDictEntry);
	}

	public StateIndicatorType[] selectStateIndicatorType(String condition, String orderBy) {
		// The condition and ordering text go in a map under the keys condition and orderBy, which
		// the mapped statement reads by name; either value may be null in a HashMap.
		Map<String, String> params = new HashMap<String, String>();
		params.put("condition", condition);
		params.put("orderBy", orderBy);

		List<?> result = getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "selectStateIndicatorTypeByCond", params);
		if (result == null || result.isEmpty())
			return new StateIndicatorType[0];
		else
			return result.toArray(new StateIndicatorType[0]);
	}

	public PerfIndicatorType[] selectPerfIndicatorType(String condition, String orderBy) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("condition", condition);
		params.put("orderBy", orderBy);

		// Same map keys and empty-array rule as the state version, using the performance
		// statement.
		List<?> result = getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "selectPerfIndicatorTypeByCond", params);
		if (result == null || result.isEmpty())
			return new PerfIndicatorType[0];
		else
			return result.toArray(new PerfIndicatorType[0]);
	}
}
