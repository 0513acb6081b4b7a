/*
 * Maintains performance indicator groups and their indicator membership through iBatis statements,
 * and keeps each group's four physical tables in step with that membership. Those tables are the
 * ones with the RES_P_H_, RES_P_D_, RES_P_S_ and RES_P_R_ prefixes, named from the group code by
 * PerfTableUtil.convertTableName. Adding indicators creates the tables or adds columns, removing
 * indicators drops columns, and deleting a group drops its tables. For hour and day tables the
 * code also writes or removes ETL metadata rows and updates Kettle scripts through
 * KtrManageFactory. Renaming an indicator code or a group code is carried through to column names,
 * table names, metadata and scripts.
 */
package com.callaria.coredb.indictor.dao.ibatis;

import com.callaria.coredb.indictor.dao.ResIndictorGroupDao;
import com.callaria.coredb.indictor.merge.ETLMetaData;
import com.callaria.coredb.indictor.merge.KtrManageFactory;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.impl.entity.PerfIndicatorTypeGroupExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

/**
 * 性能库分组操作的实现
 */
public class IbatisResIndictorGroupDao extends SqlMapClientDaoSupport implements
		ResIndictorGroupDao {
	/**
	 * Prefix for every statement id in this DAO's own SQL map; indicator records themselves are
	 * read from the separate "indictorType." namespace.
	 */
	public static final String NAME_SPACE = "indictorGroup.";
	/** 日志 */
	private static final transient Log logger = LogFactory
			.getLog(IbatisResIndictorGroupDao.class);

	@Override
	public PerfIndicatorTypeGroup selectPerfIndicatorTypeGroup(String groupId) {
		return (PerfIndicatorTypeGroup) getSqlMapClientTemplate()
				.queryForObject(NAME_SPACE + "selectIndicatorTypeGroup",
						groupId);
	}

	@Override
	public PerfIndicatorType[] selectPerfIndicatorTypes(String groupId) {
		// types stays null when the query returns no rows, so callers get null here rather than an
		// empty array.
		PerfIndicatorType[] types = null;
		List<PerfIndicatorType> list = getSqlMapClientTemplate()
				.queryForList(NAME_SPACE + "selectPerfIndicatorTypes", groupId);
		if (list != null && list.size() > 0) {
			types = list.toArray(new PerfIndicatorType[list.size()]);
		}
		return types;
	}

	public void deletePerfIndicatorTypeGroup(String groupId) {
		// The group is read before its row is deleted because its code is still needed afterwards
		// to name the tables to drop.
		PerfIndicatorTypeGroup group = this
				.selectPerfIndicatorTypeGroup(groupId);
		getSqlMapClientTemplate().delete(
				NAME_SPACE + "deleteIndicatorTypeGroup", groupId);
		// Only the hour and day drops pass true, so only their Kettle scripts are deleted;
		// dropTable swallows its own errors, so one failing drop does not stop the others.
		this.dropTable(group.getCode(), "RES_P_H_", true);
		this.dropTable(group.getCode(), "RES_P_D_", true);
		this.dropTable(group.getCode(), "RES_P_S_", false);
		this.dropTable(group.getCode(), "RES_P_R_", false);
	}

	public void insertPerfIndicatorTypeGroup(PerfIndicatorTypeGroup group) {
		getSqlMapClientTemplate().insert(
				NAME_SPACE + "insertIndicatorTypeGroup", group);
	}

	public void updatePerfIndicatorTypeGroup(PerfIndicatorTypeGroup group) {
		getSqlMapClientTemplate().update(
				NAME_SPACE + "updateIndicatorTypeGroup", group);
	}

	@Override
	public void deletePerfIndicatorTypeFromGroup(String groupId, List<Integer> ids) {
		// Full indicator records are collected so the column names to drop can be derived from
		// them after the membership rows are gone.
		List<PerfIndicatorType> types = new ArrayList<PerfIndicatorType>(ids.size());
		// One parameter map is reused: groupId is set once and indictorId is overwritten on each
		// pass.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("groupId", groupId);
		for (int typeId : ids) {
			map.put("indictorId", typeId);
			this.getSqlMapClientTemplate().delete(
					NAME_SPACE + "deleteIndicatorTypeFromGroup", map);
			PerfIndicatorType type = (PerfIndicatorType) getSqlMapClientTemplate()
					.queryForObject("indictorType.selectPerfIndicatorType", new Integer(typeId));
			types.add(type);
		}
		PerfIndicatorTypeGroup group = selectPerfIndicatorTypeGroup(groupId);
		// Every id adds one entry to types, so the list is empty only when ids is empty; then no
		// table columns are touched.
		if(!types.isEmpty()) {
			// Columns are dropped from all four tables, and each drop helper logs and ignores its
			// own failure.
			this.dropHourDayColumn(group.getCode(), "RES_P_H_", types);
			this.dropHourDayColumn(group.getCode(), "RES_P_D_", types);
			this.dropRealSnapColumn(group.getCode(), "RES_P_S_", types);
			this.dropRealSnapColumn(group.getCode(), "RES_P_R_", types);
		}
	}

	@Override
	public void deletePerfIndicatorTypeFromGroup(String groupId, int typeId) {
		// Single-id form that wraps the id in a list and delegates to the list version.
		List<Integer> typeIds = new ArrayList<Integer>();
		typeIds.add(typeId);
		this.deletePerfIndicatorTypeFromGroup(groupId, typeIds);
	}
	
	/**
	 * 为指定分组加入指标
	 * 
	 * @param groupId
	 *            指定指标分组
	 * @param ids
	 *            指标id列表
	 */
	public void insertPerfIndicatorTypeToGroup(String groupId, List<Integer> ids) {
		// Returns before any membership insert, group lookup or table change when there is nothing
		// to add.
		if (ids == null || ids.isEmpty())
			return;
		List<PerfIndicatorType> types = new ArrayList<PerfIndicatorType>(ids.size());
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("groupId", groupId);
		for (int typeId : ids) {
			map.put("indictorId", typeId);
			this.getSqlMapClientTemplate().insert(
					NAME_SPACE + "insertIndicatorTypeToGroup", map);
			PerfIndicatorType type = (PerfIndicatorType) getSqlMapClientTemplate()
					.queryForObject("indictorType.selectPerfIndicatorType", new Integer(typeId));
			types.add(type);
		}
		PerfIndicatorTypeGroup group = selectPerfIndicatorTypeGroup(groupId);
		if(!types.isEmpty()) {
			// Snapshot and real tables are handled first, then hour and day, which also register
			// ETL metadata when they are first created.
			try {
				this.addRealSnapColumn(group.getCode(), "RES_P_S_", types);
				this.addRealSnapColumn(group.getCode(), "RES_P_R_", types);

				this.addHourDayColumn(group.getCode(), "RES_P_H_", types);
				this.addHourDayColumn(group.getCode(), "RES_P_D_", types);
			} catch (RuntimeException ex) {
				//没有字段的指标不留在分组中
				for (int typeId : ids) {
					map.put("indictorId", typeId);
					this.getSqlMapClientTemplate().delete(NAME_SPACE + "deleteIndicatorTypeFromGroup", map);
				}
				throw ex;
			}
		}
	}

	@Override
	public void insertPerfIndicatorTypeToGroup(String groupId, int typeId) {
		// Single-id form that wraps the id in a list and delegates to the list version.
		List<Integer> typeIds = new ArrayList<Integer>(1);
		typeIds.add(typeId);
		this.insertPerfIndicatorTypeToGroup(groupId, typeIds);
	}
	
	/**
	 * Upper-cases the table name, checks it with selectTableExisted and drops it only if the count
	 * is above zero; any Throwable is caught and logged, so a failure never reaches the caller.
	 */
	private void dropTable(String groupCode, String tableType, boolean deleteKtrFile) {
		String tableName = PerfTableUtil.convertTableName(groupCode, tableType).toUpperCase();
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("tableName", tableName);
			int count = (Integer) this.getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectTableExisted", tableName);
			if(count>0)
				this.getSqlMapClientTemplate().insert(NAME_SPACE + "dropTable", map);
			//如果是ETL统计表
			if("RES_P_D_".equalsIgnoreCase(tableType)
					|| "RES_P_H_".equalsIgnoreCase(tableType)) {
				// ETL cleanup for hour and day tables runs whether or not the table itself
				// existed.
				deleteEtlRelated(tableName,groupCode,deleteKtrFile);
			}
		} catch (Throwable e) {
			logger.warn("删除表错误:"+tableName);
		}
		
	}
	
	private void deleteEtlRelated(String tableName, String groupCode,
			boolean deleteKtrFile) {
		//删除ETL元数据
		ETLMetaData data = new ETLMetaData();
		// Only the upper-cased group code is set on the metadata object, so the hour and day calls
		// pass identical contents to the delete statement.
		data.setGroupCode(groupCode.toUpperCase());
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteETLMetadata", data);
		// The script file is identified by the upper-cased table name.
		if(deleteKtrFile) {//删除对应的用于合并realtime数据的Kettle脚本
			KtrManageFactory.getFactory().deleteKrtFile(tableName);
		}
	}

	/**
	 * Creates the table if selectTableExisted finds no upper-cased match, otherwise adds one
	 * column per indicator; any failure is wrapped in a RuntimeException so
	 * insertPerfIndicatorTypeToGroup's catch sees it.
	 */
	private void addRealSnapColumn(String groupCode, String tableType, List<PerfIndicatorType> types) {
		Map<String, Object> map = new HashMap<String, Object>();
		String tableName = PerfTableUtil.convertTableName(groupCode, tableType);
		map.put("tableName", tableName);
		map.put("columns", PerfTableUtil.convertColumn(types.toArray(new PerfIndicatorType[0])));
		try {
			int count = (Integer) this.getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectTableExisted", tableName.toUpperCase());
			if(count==0) {
				// The snapshot table is indexed on OBJECTID alone, while the real table is indexed
				// on SAMPLETIME and OBJECTID.
				if(tableType.equals("RES_P_S_")) {
					map.put("indexColumns", "OBJECTID");
				} else {
					map.put("indexColumns", "SAMPLETIME, OBJECTID");
				}
				this.getSqlMapClientTemplate().insert(NAME_SPACE + "createRealSnapTable", map);
			} else {
				this.getSqlMapClientTemplate().insert(NAME_SPACE + "addColumn", map);
			}
		} catch(Exception ex) {
			throw new RuntimeException("添加表:"+tableName+"的字段出错:"+types, ex);
		}
	}

	/**
	 * Builds the column list grouped by suffix rather than by indicator: for indicators A and B
	 * the order is MAX(A,B), MIN(A,B), SUM(A,B), RCT(A,B) for day tables only, then CNT(A,B),
	 * which gives 10 columns on the day table and 8 on the hour table.
	 */
	private void addHourDayColumn(String groupCode, String tableType, List<PerfIndicatorType> types) {
		Map<String, Object> map = new HashMap<String, Object>();
		String tableName = PerfTableUtil.convertTableName(groupCode, tableType).toUpperCase();
		map.put("tableName", tableName);
		List<ColumnDefine> columns = new ArrayList<ColumnDefine>();
		columns.addAll(Arrays.asList(PerfTableUtil.convertColumn(types.toArray(new PerfIndicatorType[0]), "MAX")));
		columns.addAll(Arrays.asList(PerfTableUtil.convertColumn(types.toArray(new PerfIndicatorType[0]), "MIN")));
		columns.addAll(Arrays.asList(PerfTableUtil.convertColumn(types.toArray(new PerfIndicatorType[0]), "SUM")));
		if("RES_P_D_".equalsIgnoreCase(tableType))//对于天表
			columns.addAll(Arrays.asList(PerfTableUtil.convertColumn(types.toArray(new PerfIndicatorType[0]), "RCT")));
		columns.addAll(Arrays.asList(PerfTableUtil.convertColumn(types.toArray(new PerfIndicatorType[0]), "CNT")));
		map.put("columns", columns);
		try {
			int count = (Integer) this.getSqlMapClientTemplate().queryForObject(NAME_SPACE + "selectTableExisted", tableName);
			// The table is created only on first use; the ETL metadata rows are written only in
			// that branch, so adding columns later does not duplicate them.
			if(count==0) {
				this.getSqlMapClientTemplate().insert(NAME_SPACE + "createHourDayTable", map);
				ETLMetaData data = new ETLMetaData();
				data.setGroupCode(groupCode.toUpperCase());
				data.setKtrType("MERGE");
				// Both the timestamp and the last scheduled time start at the epoch, new Date(0).
				data.setTimeStamp(new Date(0));//初始时间为1970-1-1
				data.setLastScheduledTime(new Date(0));
				data.setKtrName(tableName);
				// The hour table gets three rows from one reused object, so unset fields carry
				// over: a MERGE from the real table into the hour table, a DELETE with span REAL
				// whose source is still the real table, and a DELETE with span HOUR whose source
				// is the hour table.
				if("RES_P_H_".equalsIgnoreCase(tableType)) {
					data.setTimeSpan("HOUR");
					data.setSrcTable(PerfTableUtil.convertTableName(groupCode, "RES_P_R_").toUpperCase());
					data.setTrgTable(tableName);
					getSqlMapClientTemplate().insert(NAME_SPACE + "insertETLMetadata", data);
					
					data.setKtrType("DELETE");
					data.setTimeSpan("REAL");
					data.setTrgTable(null);
					data.setKtrName(null);
					getSqlMapClientTemplate().insert(NAME_SPACE + "insertETLMetadata", data);
					
					data.setSrcTable(tableName);
					data.setTimeSpan("HOUR");
					getSqlMapClientTemplate().insert(NAME_SPACE + "insertETLMetadata", data);
				} else if("RES_P_D_".equalsIgnoreCase(tableType)) {
					data.setTimeSpan("DAY");
					data.setSrcTable(PerfTableUtil.convertTableName(groupCode, "RES_P_H_").toUpperCase());
					data.setTrgTable(tableName);
					getSqlMapClientTemplate().insert(NAME_SPACE + "insertETLMetadata", data);
					
					data.setKtrType("DELETE");
					data.setSrcTable(tableName);
					data.setTrgTable(null);
					data.setKtrName(null);
					getSqlMapClientTemplate().insert(NAME_SPACE + "insertETLMetadata", data);
				}
				
			}else {
				this.getSqlMapClientTemplate().insert(NAME_SPACE + "addColumn", map);
			}
			
			// Script columns are added with unsuffixed base names, both after a create and after
			// an alter, but only if the SQL step did not throw.
			KtrManageFactory.getFactory().addColumns(PerfTableUtil.convertColumnName(types.toArray(new PerfIndicatorType[0]), ""), tableName);
		} catch(Exception ex) {
			throw new RuntimeException("添加表:"+tableName+"的字段出错:"+types, ex);
		}
	}
	
	/**
	 * Drops one unsuffixed column per indicator; failures are only logged, and the table name is
	 * passed without upper-casing.
	 */
	private void dropRealSnapColumn(String groupCode, String tableType, List<PerfIndicatorType> types) {
		Map<String, Object> map = new HashMap<String, Object>();
		String tableName = PerfTableUtil.convertTableName(groupCode, tableType);
		map.put("tableName", tableName);
		map.put("columns", PerfTableUtil.convertColumn(types.toArray(new PerfIndicatorType[0])));
		try {
			this.getSqlMapClientTemplate().insert(NAME_SPACE + "dropColumn", map);
		} catch(Exception ex) {
			logger.warn("删除表:"+tableName+"的字段出错:"+types+"\n"+ex.getMessage());
		}
	}

	/**
	 * The dropped column list is built with the same suffixes and order as addHourDayColumn, so
	 * the two must change together.
	 */
	private void dropHourDayColumn(String groupCode, String tableType, List<PerfIndicatorType> types) {
		Map<String, Object> map = new HashMap<String, Object>();
		String tableName = PerfTableUtil.convertTableName(groupCode, tableType);
		map.put("tableName", tableName);
		List<ColumnDefine> columns = new ArrayList<ColumnDefine>();
		columns.addAll(Arrays.asList(PerfTableUtil.convertColumn(types.toArray(new PerfIndicatorType[0]), "MAX")));
		columns.addAll(Arrays.asList(PerfTableUtil.convertColumn(types.toArray(new PerfIndicatorType[0]), "MIN")));
		columns.addAll(Arrays.asList(PerfTableUtil.convertColumn(types.toArray(new PerfIndicatorType[0]), "SUM")));
		if("RES_P_D_".equalsIgnoreCase(tableType))//对于天表
			columns.addAll(Arrays.asList(PerfTableUtil.convertColumn(types.toArray(new PerfIndicatorType[0]), "RCT")));
		columns.addAll(Arrays.asList(PerfTableUtil.convertColumn(types.toArray(new PerfIndicatorType[0]), "CNT")));
		map.put("columns", columns);
		try {
			this.getSqlMapClientTemplate().insert(NAME_SPACE + "dropColumn", map);
			// Script columns are removed one base name at a time, and only after the SQL drop has
			// succeeded, since both share the same try block.
			for(String column : PerfTableUtil.convertColumnName(types.toArray(new PerfIndicatorType[0]), "")) {
				KtrManageFactory.getFactory().dropColumns(column, tableName);
			}
		} catch(Exception ex) {
			logger.warn("删除表:"+tableName+"的字段出错:"+types+"\n"+ex.getMessage());
		}
	}
	
	public PerfIndicatorTypeGroup selectPerfIndicatorTypeGroupByCode(String groupCodeId) {
		return (PerfIndicatorTypeGroup) getSqlMapClientTemplate()
				.queryForObject(NAME_SPACE + "selectIndicatorTypeGroupByCode",
						groupCodeId);
	}
	
	@SuppressWarnings("unchecked")
	public List<PerfIndicatorTypeGroupExt> selectAllPerfIndicatorTypeGroup() {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectAllIndicatorTypeGroup");
	}

	@SuppressWarnings("unchecked")
	public List<ETLMetaData> selectAllETLMetadata() {
		return this.getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectAllETLMetadata");
	}
	
	public void updateETLMetadata(ETLMetaData data) {
		this.getSqlMapClientTemplate().update(NAME_SPACE + "updateETLMetadata",data);
	}

	/**
	 * 修改指标的唯一标识CODE后，需要以此调用该方法修改各个统计表的字段名称
	 */
	@SuppressWarnings("unchecked")
	private void renameColumn(String groupCode, String tableType, PerfIndicatorType oldType, PerfIndicatorType newType) {
		// Nothing is renamed when the codes are equal ignoring case, or equal once each '-'
		// becomes '_', as with "CPU-LOAD" and "CPU_LOAD"; the second check is case-sensitive.
		if(oldType.getCode().equalsIgnoreCase(newType.getCode())) return;
		if(oldType.getCode().replaceAll("-", "_").equals(newType.getCode().replaceAll("-", "_")))
			return;
		// A null table type repeats the rename for all four prefixes, and each recursive call
		// passes the same early checks again.
		if(tableType == null) {//修改所有真实表、日表、小时表、快照表
			this.renameColumn(groupCode, "RES_P_H_", oldType, newType);
			this.renameColumn(groupCode, "RES_P_R_", oldType, newType);
			this.renameColumn(groupCode, "RES_P_S_", oldType, newType);
			this.renameColumn(groupCode, "RES_P_D_", oldType, newType);
			return;
		}
		// Maps old column names to new ones: four pairs for an hour table, five for a day table,
		// and one unsuffixed pair for a snapshot or real table.
		Map<String, String> map = new HashMap<String, String>();
		String tableName = PerfTableUtil.convertTableName(groupCode, tableType);
		if("RES_P_H_".equals(tableType) ||
				"RES_P_D_".equals(tableType)) {
			map.put(PerfTableUtil.convertColumnName(oldType.getCode(), "MAX"), PerfTableUtil.convertColumnName(newType.getCode(), "MAX"));
			map.put(PerfTableUtil.convertColumnName(oldType.getCode(), "MIN"), PerfTableUtil.convertColumnName(newType.getCode(), "MIN"));
			map.put(PerfTableUtil.convertColumnName(oldType.getCode(), "SUM"), PerfTableUtil.convertColumnName(newType.getCode(), "SUM"));
			map.put(PerfTableUtil.convertColumnName(oldType.getCode(), "CNT"), PerfTableUtil.convertColumnName(newType.getCode(), "CNT"));
			if("RES_P_D_".equals(tableType)) {
				map.put(PerfTableUtil.convertColumnName(oldType.getCode(), "RCT"), PerfTableUtil.convertColumnName(newType.getCode(), "RCT"));
			}
		} else if("RES_P_S_".equals(tableType) ||
				"RES_P_R_".equals(tableType) ) {
			map.put(PerfTableUtil.convertColumnName(oldType.getCode(), ""), PerfTableUtil.convertColumnName(newType.getCode(), ""));
		} else {
			logger.warn("无效的表类型前缀："+tableType);
			return;
		}
		// One raw map is cleared and refilled for each column; every rename is its own statement,
		// and a failure is logged without stopping the loop.
		Map dbMap = new HashMap();
		Set<String> set = map.keySet();
		for(String oldColumnName : set) {
			dbMap.clear();
			String newColumnName = map.get(oldColumnName);
			dbMap.put("oldColumnName", oldColumnName);
			dbMap.put("newColumnName",newColumnName);
			dbMap.put("tableName", tableName);
			try {
				this.getSqlMapClientTemplate().insert(NAME_SPACE + "renameColumn", dbMap);
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("重命名列失败：表【"+tableName+"】不存在或者列【"+oldColumnName+"】不存在！");
			}
		}
		// Scripts are renamed only for hour and day tables, using base names, and this runs even
		// if some SQL renames failed.
		if("RES_P_D_".equals(tableType)
				|| "RES_P_H_".equals(tableType)) {
			KtrManageFactory.getFactory().renameColumnName(tableName, 
					PerfTableUtil.convertColumnName(oldType.getCode(), ""), 
					PerfTableUtil.convertColumnName(newType.getCode(), ""));
		}
	}

	/**
	 * 获取此指标所在的指标分组
	 */
	@SuppressWarnings("unchecked")
	private List<PerfIndicatorTypeGroup> selectIndicatorTypeGroupByIndicatorTypeID(int indictorTypeId) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectIndicatorTypeGroupByIndicatorType",indictorTypeId);
	}

	@Override
	public void renameColumn(String tableType, PerfIndicatorType oldType, PerfIndicatorType newType) {
		// Looks up groups by the old indicator's id and renames its columns in each one; an empty
		// group list changes nothing.
		List<PerfIndicatorTypeGroup> groupList = this.selectIndicatorTypeGroupByIndicatorTypeID(oldType.getId());
		for(PerfIndicatorTypeGroup group : groupList) {
			renameColumn(group.getCode(), tableType, oldType, newType);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void renameTable(String tableType, PerfIndicatorTypeGroup oldGroup, PerfIndicatorTypeGroup newGroup) {
		// A null table type renames all four tables, each attempt independent of the others.
		if(tableType == null) {
			this.renameTable("RES_P_H_", oldGroup, newGroup);
			this.renameTable("RES_P_D_", oldGroup, newGroup);
			this.renameTable("RES_P_R_", oldGroup, newGroup);
			this.renameTable("RES_P_S_", oldGroup, newGroup);
			return;
		}
		String oldTableName = PerfTableUtil.convertTableName(oldGroup.getCode(), tableType);
		String newTableName = PerfTableUtil.convertTableName(newGroup.getCode(), tableType);
		Map<String, String> map = new HashMap<String, String>();
		// Both names are upper-cased before being passed to the rename statement.
		map.put("oldTableName", oldTableName.toUpperCase());
		map.put("newTableName", newTableName.toUpperCase());
		boolean renameOk = true;
		try {
			getSqlMapClientTemplate().insert(NAME_SPACE + "renameTableName", map);
		} catch(Exception ex) {
			renameOk = false;
			logger.warn("重命名表名【"+oldTableName+"】为【"+newTableName+"】失败！");
		}
		// Metadata and script updates run only after a successful table rename; with a null table
		// type the metadata update can run once for each of the four tables.
		if(renameOk) {
			map.put("oldGroupCode", oldGroup.getCode());
			map.put("newGroupCode", newGroup.getCode());
			updateETLMetadataWhenGroupCodeChanged(map);
			KtrManageFactory.getFactory().renameKtrFile(oldTableName.toUpperCase(), newTableName.toUpperCase());
		}
	}

	private void updateETLMetadataWhenGroupCodeChanged(Map map) {
		getSqlMapClientTemplate().update(NAME_SPACE + "updateETLMetadataWhenGroupCodeChanged", map);
	}

	public PerfIndicatorTypeGroup[] selectPerfIndicatorTypeGroup(
			String condition, String orderBy) {

		// A null ordering defaults to "id"; condition and orderBy are passed to the statement
		// unchanged.
		if (orderBy == null)
			orderBy = "id";
		Map<String, String> params = new HashMap<String, String>();
		params.put("condition", condition);
		params.put("orderBy", orderBy);
		List<?> result = getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "selectIndicatorTypeGroupByCond", params);
		// An empty result gives an empty array, never null, unlike selectPerfIndicatorTypes.
		if (result == null || result.isEmpty()) {
			return new PerfIndicatorTypeGroup[0];
		}
		return result.toArray(new PerfIndicatorTypeGroup[0]);
	}
}
