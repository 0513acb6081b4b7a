/*
 * Moves CoreDB references to new IDs in one table. upgrade() first checks
 * needUpgradeReferenceTable. unionReferenceTable then copies res_reference_real_to_real rows into
 * res_reference_real_to_audited, gives each distinct ID a random UUID, records each new/old pair
 * in res_reference_mapping and copies the result into res_reference. Only when that merge
 * succeeded does updateRealRecord replace old IDs in the real tables' refer columns with the new
 * ones through the mapping. All steps share one connection with auto-commit off.
 */
package com.callaria.coredb.logic;

import com.callaria.coredb.util.DataSourceUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CoreDB数据引用关系的升级：合并引用表，为每个引用分配新的引用ID，并更新实时表中引用属性的值。
 */
public class ReferDataTypeUpgrade {
	private static final transient Log logger = LogFactory.getLog(ReferDataTypeUpgrade.class);
	/**
	 * Set by unionReferenceTable when a SQL error rolled back the merge. upgrade reads it to skip
	 * updateRealRecord.
	 */
	private boolean unionFailed;

	/**
	 * 执行引用数据类型升级
	 */
	public void upgrade() {
		Connection con = DataSourceUtil.getCoredbConnection();
		if (con == null) {
			logger.warn("无法检查CMDB库是否需要引用数据类型升级！无法获取coredb数据库连接！");
		}
		// 检查是否需要升级
		if (!needUpgradeReferenceTable(con))
			return;
		// 合并引用表
		unionReferenceTable(con);
		// 更新实时配置项中引用属性为新的引用ID
		if (!unionFailed)
			updateRealRecord(con);
		DataSourceUtil.closeConnection(con);
	}

	private void unionReferenceTable(Connection con) {
		logger.info("引用关系升级程序开始合并引用表...");
		// 先将两个引用表合一
		String combineRealReference = "insert into res_reference_real_to_audited(id,type_id,attr_id,sourceId,targetId) select id,type_id,attr_id,sourceId,targetId from res_reference_real_to_real";
		// 为数据分配新的ID
		String selectAllRealReference = "select distinct id from res_reference_real_to_audited order by Id";
		// The columns hold the new ID first, then the old ID it replaces.
		String insertReferenceMapping = "insert into res_reference_mapping(realReferenceId,auditedReferenceId) values('%s','%s')";// 新的ID,旧的ID
		// The not-in guard leaves a row alone if its ID is already one of the new IDs in the
		// mapping.
		String updateRealReferenceId = "update res_reference_real_to_audited set id='%s' where id='%s' and id not in(select realReferenceId from res_reference_mapping)";// 新的ID,旧的ID
		// 升级完成后将数据转移到res_reference
		String combineAllReference = "insert into res_reference(ID,TYPE_ID,ATTR_ID,SOURCEID,TARGETID) select ID,TYPE_ID,ATTR_ID,SOURCEID,TARGETID from res_reference_real_to_audited";
		String ifUpgraded = "select count(*) from res_reference_mapping where realReferenceId='%s'";
		Statement st1 = null;
		Statement st2 = null;
		Statement st3 = null;
		ResultSet rs1 = null;
		ResultSet rs3 = null;
		unionFailed = false;
		try {
			con.setAutoCommit(false);
			st1 = con.createStatement();
			st2 = con.createStatement();
			st3 = con.createStatement();
			// Merging first means rows from both tables get new IDs in the same loop below.
			st1.execute(combineRealReference);
			rs1 = st1.executeQuery(selectAllRealReference);
			while (rs1.next()) {
				String realReferenceId = rs1.getString(1);
				String auditedReferenceId = getUUid();
				// 跳过已经升级过的引用
				rs3 = st3.executeQuery(String.format(ifUpgraded, realReferenceId));
				rs3.next();
				if (rs3.getInt(1) != 0)
					continue;
				try {
					st2.executeUpdate(String.format(updateRealReferenceId, auditedReferenceId, realReferenceId));
					st2.executeUpdate(String.format(insertReferenceMapping, auditedReferenceId, realReferenceId));
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error("生成新引用值失败！");
					// Rethrowing sends control to the outer catch, which rolls back the whole
					// merge and sets unionFailed.
					throw e;
				}
			}
			// 将数据转移到一张表
			st2.execute(combineAllReference);
		} catch (SQLException e) {
			unionFailed = true;
			try {
				// The rollback comes before the commit in finally, so that commit saves nothing
				// from this failed merge.
				con.rollback();
			} catch (SQLException e1) {
				logger.warn("数据连接回滚事务异常！");
			}
			logger.error("数据库连接异常！");
		} finally {
			try {
				if (rs1 != null)
					rs1.close();
				if (rs3 != null)
					rs3.close();
			} catch (SQLException e) {
				logger.warn("结果集(java.sql.ResultSet)关闭异常！");
			}
			try {
				if (st1 != null)
					st1.close();
				if (st2 != null)
					st2.close();
				if (st3 != null)
					st3.close();
			} catch (SQLException e) {
				logger.warn("数据连接声明(java.sql.Statement)关闭异常！");
			}
			try {
				con.commit();
			} catch (SQLException e) {
				logger.warn("数据连接提交事务异常！");
			}
			logger.info("引用关系升级程序合并引用表完成...");
		}

	}

	/**
	 * 更新实时配置项
	 * 
	 * @param con
	 */
	private void updateRealRecord(Connection con) {
		logger.info("引用关系升级程序开始更新实时配置项的引用值...");
		// Pairs each refer attribute with its own class and with every class whose path starts
		// with that class's path, so the column is updated across the whole subtree.
		String selectResourceNeedToUpdate = "select class2.code,attr.code  from res_class class1,res_class class2,res_attribute attr where attr.datatype='refer' and attr.class_id=class1.id and class2.path like class1.path||'%'";
		// For each non-null value, the scalar subquery finds the mapping row whose old ID equals
		// the value and writes its new ID. For example, a column holding old ID X becomes the UUID
		// mapped to X.
		String updateNewReferenceId = "update %s realRecordTab set realRecordTab.%s = (select mappingTab.realreferenceid from res_reference_mapping mappingTab where mappingTab.auditedReferenceId=realRecordTab.%s) where realRecordTab.%s is not null";

		Statement st1 = null;
		Statement st2 = null;
		ResultSet rs1 = null;
		try {
			con.setAutoCommit(false);
			st1 = con.createStatement();
			st2 = con.createStatement();
			rs1 = st1.executeQuery(selectResourceNeedToUpdate);// 需要更新所有资源的该属性
			while (rs1.next()) {
				String templetCode = rs1.getString(1);
				String attrCode = rs1.getString(2);
				// Only the real table of each class is updated here.
				String tableName = PropertyConfig.getRealTableName(templetCode);
				try {
					st2.execute(String.format(updateNewReferenceId, tableName, attrCode, attrCode, attrCode));
				} catch (Exception e) {
					e.printStackTrace();
					logger.warn("表" + tableName + "的列" + attrCode + "不存在或者数据库连接异常！");
				}
			}
		} catch (SQLException e) {
			logger.error("数据库连接异常！");
		} finally {
			try {
				if (rs1 != null)
					rs1.close();
			} catch (SQLException e) {
				logger.warn("结果集(java.sql.ResultSet)关闭异常！");
			}
			try {
				if (st1 != null)
					st1.close();
				if (st2 != null)
					st2.close();
			} catch (SQLException e) {
				logger.warn("数据连接声明(java.sql.Statement)关闭异常！");
			}
			try {
				con.commit();
			} catch (SQLException e) {
				logger.warn("数据连接提交事务异常！");
			}
			logger.info("实时配置项引用值更新完毕！");
		}
	}

	private String getUUid() {
		// Returns a random 36-character UUID string, so each merged reference gets a distinct new
		// ID.
		return UUID.randomUUID().toString();
	}

	private boolean needUpgradeReferenceTable(Connection con) {
		String queryIfneedUpdate = "select count(*) from all_tab_columns where owner=(select user from dual) and table_name='RES_REFERENCE_REAL_TO_REAL'";
		int a = 1;
		try {
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(queryIfneedUpdate);
			rs.next();
			a = rs.getInt(1);
			if (a == 0)
				return false;
			// A non-empty mapping means IDs were already reassigned, so the upgrade is not needed.
			rs = st.executeQuery("select count(*) from res_reference_mapping");
			rs.next();
			return rs.getInt(1) == 0;
		} catch (Exception e) {
			logger.error("数据库连接异常！无法判断是否需要升级CoreDB引用关系！系统将不升级CoreDB引用关系！");
			// Any error in the check counts as meaning no upgrade is needed.
			return false;
		}
	}

}
