/*
 * Stores and reads performance indicator groups and state indicators for resource instances,
 * mostly through iBatis statements in the "indictor." namespace and one JDBC query that is built
 * by hand. Performance tables are named from the type-group code plus a prefix for each
 * granularity: RES_P_S_ for snapshot, RES_P_R_ for real, RES_P_H_ for hour and RES_P_D_ for day.
 * The instance id is resolved to a numeric object id by getResObjectId, and the group and state
 * readers return null when that id is not positive. Values that are read back are rounded to each
 * indicator type's decimal size by getScale. Saving a state compares it with the current snapshot
 * row and moves the previous state into the real history before the snapshot is overwritten.
 */
package com.callaria.coredb.indictor.dao.ibatis;

import com.callaria.cmdb.api.error.IllegalParameterException;
import com.callaria.coredb.CoreDBConfig;
import com.callaria.coredb.indictor.dao.ResIndictorDao;
import com.callaria.coredb.indictor.entity.SaveStateResult;
import com.callaria.pmdb.api.data.PerfIndicator;
import com.callaria.pmdb.api.data.PerfIndicatorGroup;
import com.callaria.pmdb.api.data.StateIndicatorHistory;
import com.callaria.pmdb.api.data.TimeGranularity;
import com.callaria.pmdb.api.data.TimeRange;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.impl.entity.PerfIndicatorExt;
import com.callaria.pmdb.impl.entity.PerfIndicatorGroupExt;
import com.callaria.pmdb.impl.entity.StateIndicatorExt;
import com.callaria.pmdb.impl.entity.StateIndicatorHistoryExt;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisResIndictorDao extends SqlMapClientDaoSupport implements
		ResIndictorDao {

	/**
	 * Prepended to the statement ids of this namespace; the statements of the indictorType and
	 * indictorGroup namespaces are written out in full where they are used.
	 */
	public static final String NAME_SPACE = "indictor.";

	/**
	 * Gives the numeric object id that keys the indicator tables; the result is unboxed directly,
	 * so the mapped statement has to return a value.
	 */
	public int getResObjectId(String instanceId) {
		Integer rooobjectid = (Integer) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectResObjectId", instanceId);
		return rooobjectid.intValue();
	}

	/**
	 * Upserts one sample into the snapshot table: it counts the existing rows, inserts when the
	 * count is zero and updates otherwise. A copy also goes to the real table only when the config
	 * flag is true, and the flag defaults to false.
	 */
	public void savePerfIndicatorGroup(PerfIndicatorGroupExt group,
			PerfIndicatorTypeGroup typeGroup, PerfIndicatorType[] typeGroupDetail) {
		String snapTable = PerfTableUtil.convertTableName(typeGroup.getCode(), "RES_P_S_");
		Map<String, Object> map = buildPerfRecord(snapTable, group, typeGroupDetail);
		int count = (Integer) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "perfIndicatorExistInSnap", map);
		if(count == 0)
			getSqlMapClientTemplate().insert(NAME_SPACE + "insertPerfIndicator2RealSnap", map);
		else
			getSqlMapClientTemplate().update(NAME_SPACE + "updatePerfIndicator2Snap", map);
		// Must come after the snapshot write, because insertPerfIndicatorGroupRealRecord
		// overwrites tableName in the shared map.
		if(CoreDBConfig.getInstance().getBoolean("coredb.indictor.history.enable", false))
			insertPerfIndicatorGroupRealRecord(typeGroup, map);
	}

	/**
	 * Reuses the snapshot insert statement with the real table name, and it changes the caller's
	 * map in place.
	 */
	private void insertPerfIndicatorGroupRealRecord(
			PerfIndicatorTypeGroup typeGroup, Map<String, Object> map) {
		String realTable = PerfTableUtil.convertTableName(typeGroup
				.getCode(), "RES_P_R_");
		map.put("tableName", realTable);
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertPerfIndicator2RealSnap", map);
	}

	/**
	 * Builds the parameter map with tableName, sampleTime, objectId and a columns list of
	 * name/value Properties. Indicators with no value in the group are left out, so with codes A
	 * and B and only A set, columns holds one entry, and it can be empty.
	 */
	private Map<String, Object> buildPerfRecord(String tableName,
			PerfIndicatorGroupExt group, PerfIndicatorType[] typeGroupDetail) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tableName", tableName);
		// Replaces the group's own sampleTime with a plain Date that holds the same milliseconds,
		// so the caller's object is changed as well.
		if (group.getSampleTime() instanceof Timestamp)
			group.setSampleTime(new java.util.Date(group.getSampleTime()
					.getTime()));
		map.put("sampleTime", group.getSampleTime());
		map.put("objectId", group.getObjectId());
		List<Properties> dataValue = new ArrayList<Properties>();
		map.put("columns", dataValue);
		PerfIndicatorType[] types = typeGroupDetail;
		int length = types.length;
		for (int i = 0; i < length; i++) {
			PerfIndicatorType type = types[i];
			Double value = group.get(type.getCode());
			if (value != null) {
				String cloumnName = PerfTableUtil.convertColumnName(
						type.getCode(), "");
				Properties prop = new Properties();
				prop.put("name", cloumnName);
				prop.put("value", value);
				dataValue.add(prop);
			}
		}
		return map;
	}

	/**
	 * Selects sampletime first and then one column for each indicator in typeGroupDetail order;
	 * the reader depends on that order. Snapshot and real select the raw columns, hour selects
	 * column-sum divided by column-cnt, and day selects column-sum divided by column-rct, each
	 * aliased back to the column name. For HOUR with one column X this gives "select sampletime,
	 * (Xsum / Xcnt ) X from RES_P_H_… where objectid = ? and sampletime between ? and ? order by
	 * sampletime asc".
	 */
	private static String getPerfQuerySql(PerfIndicatorTypeGroup typeGroup,
			PerfIndicatorType[] typeGroupDetail, TimeRange time) {
		StringBuffer sb = new StringBuffer();
		sb.append("select sampletime");
		if (!TimeGranularity.SNAPSHOT.equals(time.getGranularity())) {
			if (TimeGranularity.REAL.equals(time.getGranularity())) {
				PerfIndicatorType[] types = typeGroupDetail;
				int length = types.length;
				for (int i = 0; i < length; i++) {
					PerfIndicatorType type = types[i];
					sb.append(", ").append(PerfTableUtil.convertColumnName(type.getCode(), ""));
				}

				sb.append(" from ").append(
						PerfTableUtil.convertTableName(typeGroup.getCode(),
								"RES_P_R_"));
			} else if (TimeGranularity.HOUR.equals(time.getGranularity())) {
				PerfIndicatorType[] types = typeGroupDetail;
				int length = types.length;
				for (int i = 0; i < length; i++) {
					PerfIndicatorType type = types[i];
					String column = PerfTableUtil.convertColumnName(type.getCode(), "");
					sb.append(", ").append("(").append(column).append(
							"sum / ").append(column).append("cnt ) ")
							.append(column);
				}

				sb.append(" from ").append(
						PerfTableUtil.convertTableName(typeGroup.getCode(),
								"RES_P_H_"));
			} else if (TimeGranularity.DAY.equals(time.getGranularity())) {
				PerfIndicatorType[] types = typeGroupDetail;
				int length = types.length;
				for (int i = 0; i < length; i++) {
					PerfIndicatorType type = types[i];
					String column = PerfTableUtil.convertColumnName(type.getCode(), "");
					sb.append(", ").append("(").append(column).append(
							"sum / ").append(column).append("rct ) ")
							.append(column);
				}

				sb.append(" from ").append(
						PerfTableUtil.convertTableName(typeGroup.getCode(),
								"RES_P_D_"));
			} else {
				// Any granularity other than the four handled here is rejected.
				throw new IllegalParameterException("不支持的查询粒度："
						+ time.getGranularity());
			}
		} else {
			PerfIndicatorType[] types = typeGroupDetail;
			int length = types.length;
			for (int i = 0; i < length; i++) {
				PerfIndicatorType type = types[i];
				sb.append(", ").append(PerfTableUtil.convertColumnName(type.getCode(), ""));
			}

			sb.append(" from ").append(
					PerfTableUtil.convertTableName(typeGroup.getCode(),
							"RES_P_S_"));
		}
		// Snapshot queries have one placeholder and the others have three; the binding in
		// getInstancePerfIndicatorGroup follows the same test.
		sb.append(" where objectid = ?");
		if (!TimeGranularity.SNAPSHOT.equals(time.getGranularity()))
			sb.append(" and sampletime between ? and ? order by sampletime asc");
		return sb.toString();
	}

	/**
	 * Turns each row into one PerfIndicatorGroup. A SQLException is only logged, so the caller
	 * gets the rows read before the failure, or an empty array.
	 */
	public PerfIndicatorGroup[] getInstancePerfIndicatorGroup(String instanceId, PerfIndicatorTypeGroup typeGroup,
			PerfIndicatorType[] typeGroupDetail, TimeRange time) {
		int objectId = getResObjectId(instanceId);
		if(objectId <= 0)
			return null;
		List<PerfIndicatorGroup> groups = new ArrayList<PerfIndicatorGroup>();
		String sql = getPerfQuerySql(typeGroup, typeGroupDetail, time);
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The connection is taken straight from the data source, so this method has to close
			// it itself in finally.
			connection = getSqlMapClientTemplate().getDataSource().getConnection();
			ps = connection.prepareStatement(sql);
			ps.setInt(1, objectId);
			if (!TimeGranularity.SNAPSHOT.equals(time.getGranularity())) {
				ps.setTimestamp(2, new Timestamp(time.getStart().getTime()));
				ps.setTimestamp(3, new Timestamp(time.getEnd().getTime()));
			}
			rs = ps.executeQuery();
			while (rs.next())
			{
				PerfIndicatorGroup group = new PerfIndicatorGroup();
				group.setInstanceId(instanceId);
				group.setGroupCode(typeGroup.getCode());
				group.setSampleTime(rs.getTimestamp(1));
				// column 1 is sampletime, indicator values start at column 2
				for (int i = 0; i < typeGroupDetail.length; i++) {
					// Value columns start at index 2. getDouble returns 0 for SQL NULL, so a
					// missing value shows up as 0.
					group.add(typeGroupDetail[i].getCode(),
							getScale(rs.getDouble(i + 2), typeGroupDetail[i].getDecimalsize()));
				}
				groups.add(group);
			}
		} catch (SQLException e) {
			logger.warn("获取动态性能表记录出错!");
			if (logger.isDebugEnabled())
				logger.debug(e);
		} finally {
			// Result set and statement are closed in their own try, so a failure there still lets
			// the connection be closed.
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
				if (logger.isDebugEnabled())
					logger.debug(e);
			}
			try {
				if (connection != null)
					connection.close();
			} catch (SQLException e) {
				logger.warn("指标查询后，数据库连接关闭异常！");
				if (logger.isDebugEnabled())
					logger.debug(e);
			}
		}
		return (PerfIndicatorGroup[]) groups.toArray(new PerfIndicatorGroup[groups.size()]);
	}
	
	/**
	 * Reads one indicator over a time range through a mapped statement, after loading the type by
	 * id and the group by id. A granularity outside the four keeps the real table, and tableType
	 * is set only for HOUR and DAY. Unlike the other readers, this one does not look up an object
	 * id; it passes instanceId itself.
	 */
	public PerfIndicatorExt[] getInstancePerfIndicator(String instanceId, String groupId, int indictorTypeId, TimeRange time) {
		PerfIndicatorType type = (PerfIndicatorType) getSqlMapClientTemplate().queryForObject("indictorType.selectPerfIndicatorType", new Integer(indictorTypeId));
		PerfIndicatorTypeGroup typeGroup = (PerfIndicatorTypeGroup) getSqlMapClientTemplate().queryForObject("indictorGroup.selectIndicatorTypeGroup", groupId);
		String realTable = PerfTableUtil.convertTableName(typeGroup.getCode(), "RES_P_R_");
		Map<String, Object> map = new HashMap<String, Object>();
		// Granularities are compared by reference here, whereas getPerfQuerySql uses equals.
		if(TimeGranularity.SNAPSHOT == time.getGranularity()) {
			realTable = PerfTableUtil.convertTableName(typeGroup.getCode(), "RES_P_S_");
		} else if(TimeGranularity.REAL == time.getGranularity()) {
			realTable = PerfTableUtil.convertTableName(typeGroup.getCode(), "RES_P_R_");
		} else if(TimeGranularity.HOUR == time.getGranularity()) {
			realTable = PerfTableUtil.convertTableName(typeGroup.getCode(), "RES_P_H_");
			map.put("tableType", "HOUR");
		} else if(TimeGranularity.DAY == time.getGranularity()) {
			realTable = PerfTableUtil.convertTableName(typeGroup.getCode(), "RES_P_D_");
			map.put("tableType", "DAY");
		}
		map.put("tableName", realTable);
		map.put("instanceId", instanceId);
		map.put("typeId", indictorTypeId);
		map.put("columnName", PerfTableUtil.convertColumnName(type.getCode(), ""));
		map.put("start", time.getStart());
		map.put("end", time.getEnd());
		// An empty array is returned when the query gives a null list.
		PerfIndicatorExt[] perfs = new PerfIndicatorExt[0];
		List<PerfIndicatorExt> list = getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectInstancePerfIndicator", map);
		if(list != null) {
			int decimal = type.getDecimalsize();
			for (PerfIndicator indictor : list) {
				// Rounds each value to the type's decimal size.
				indictor.setValue(getScale(indictor.getValue(), decimal));
			}
			perfs = list.toArray(new PerfIndicatorExt[list.size()]);
			return perfs;
		}
		return perfs;
	}

	/**
	 * A negative scale keeps the value as it is. Zero truncates toward zero through the long cast,
	 * so 2.7 becomes 2 and -2.7 becomes -2. A positive scale rounds half up from the decimal
	 * string form, so 2.345 with scale 2 becomes 2.35.
	 */
	private static double getScale(double value, int scale) {
		if (scale < 0)
			return value;
		if (scale == 0)
			return (long) value;
		else
			// rounding mode 4 is BigDecimal.ROUND_HALF_UP
			return BigDecimal.valueOf(value).setScale(scale, 4).doubleValue();
	}

	/**
	 * When the "no change" update touches a row, nothing else is written. Otherwise the current
	 * snapshot is read: with no snapshot the state is inserted as the first one, and with a
	 * snapshot the old state is archived and the snapshot replaced, returning the previous value.
	 */
	public SaveStateResult saveInstanceStateIndicator(StateIndicatorExt indictor) {
		if (getSqlMapClientTemplate().update(NAME_SPACE + "updateStateSnapNoChange", indictor) > 0)
			return SaveStateResult.NOCHANGED;
		StateIndicatorHistory history[] = getInstanceStateIndicator(indictor.getInstanceId(), indictor.getTypeId(), TimeRange.TIME_SNAPSHOT);
		if (history != null && history.length > 0) {
			Date lastTime = history[0].getLastTime();
			if (lastTime == null)
				lastTime = history[0].getFirstTime();
			// The previous state's end falls back to firstTime when lastTime is null. The check is
			// strict, so a sample at exactly that time is accepted.
			if (indictor.getSampleTime().before(lastTime))
				throw new IllegalParameterException(String.format(
						"要保存的状态[%s]发生时间不能早于当前状态的lastTime[%s]", new Object[] { indictor, history[0].getLastTime() }));
			// Closes the previous state at the new sample time and archives it before the snapshot
			// is overwritten, so the old value is kept.
			history[0].setLastTime(indictor.getSampleTime());
			getSqlMapClientTemplate().insert(NAME_SPACE + "insertStateReal", history[0]);
			getSqlMapClientTemplate().update(NAME_SPACE + "updateStateSnapChange", indictor);
			return new SaveStateResult(true, history[0].getValue());
		} else {
			getSqlMapClientTemplate().insert(NAME_SPACE + "insertStateSnap", indictor);
			return SaveStateResult.FIRSTSTATE;
		}
	}

	/**
	 * Returns null when the object id is not positive or nothing is found. A snapshot range
	 * returns a single-element array from the snapshot row, and any other range queries real and
	 * snapshot rows between start and end.
	 */
	public StateIndicatorHistoryExt[] getInstanceStateIndicator(String instanceId, int indictorTypeId, TimeRange time) {
		int objectId = getResObjectId(instanceId);
		if (objectId <= 0)
			return null;
		StateIndicatorHistoryExt cond = new StateIndicatorHistoryExt();
		cond.setObjectId(objectId);
		cond.setTypeId(indictorTypeId);
		// The range is compared with the TIME_SNAPSHOT constant through equals, rather than by its
		// granularity.
		if (time.equals(TimeRange.TIME_SNAPSHOT)) {
			StateIndicatorHistoryExt result = (StateIndicatorHistoryExt) getSqlMapClientTemplate()
					.queryForObject(NAME_SPACE + "selectStateSnap", cond);
			if (result != null)
				return new StateIndicatorHistoryExt[] { result };
		} else {
			cond.setFirstTime(time.getStart());
			cond.setLastTime(time.getEnd());
			List<?> result = getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectStateRealAndSnap", cond);
			if (result != null)
				return result.toArray(new StateIndicatorHistoryExt[] {});
		}
		return null;
	}

}
