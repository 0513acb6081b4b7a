/*
 * Upgrades stored attachment data after the attachment component change. reconstruct() gets a
 * CoreDB connection and asks ifNeedUpdate whether any attachment column still has a length other
 * than AttachFileAttributeMaxLength. If so, alterCoreDBTable widens the columns, and then
 * updateCoredbAttachFileValues rewrites each stored value. Both steps turn off auto-commit on the
 * one shared connection and commit in their finally blocks, so the statements that succeeded are
 * kept even when others fail. The same length constant is read by the check, by the ALTER
 * statements and by the res_attribute params update.
 */
package com.callaria.coredb.logic;

import com.callaria.coredb.util.DataSourceUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 附件组件重构后，升级CoreDB数据表中附件对象的存储：增加数据表中附件属性的长度，将之前存储的附件ID转换成配置项中的属性值形式，并存储在
 * 数据库中。
 */
public class ReconstructAttachFileDatataValueStrorage {
	private static final transient Log logger = LogFactory.getLog(ReconstructAttachFileDatataValueStrorage.class);
	/**
	 * Target column length in characters. ifNeedUpdate treats any attachment column of a different
	 * length as not yet upgraded, so changing this value makes the upgrade run again.
	 */
	private static int AttachFileAttributeMaxLength = 4000;

	/**
	 * 执行重构时通过该方法重构
	 */
	public void reconstruct() {
		Connection con = null;
		con = DataSourceUtil.getCoredbConnection();
		if (con == null) {
			logger.warn("CMDB重构附件失败！无法建立数据库连接！");
			return;
		}
		// A false result, including one caused by a failed check query, skips the whole upgrade.
		if (!ifNeedUpdate(con)) {
			return;
		}
		// Columns are widened before values are rewritten so that the joined ID lists written next
		// have room in the column.
		logger.info("附件组件重构后，升级CoreDB对附件的存储...");
		// 修改表属性的长度
		alterCoreDBTable(con);
		// 更新表属性的值
		updateCoredbAttachFileValues(con);
		logger.info("升级完成...");
		// Both steps catch their own SQL errors, so this is reached even when some updates failed.
		DataSourceUtil.closeConnection(con);
	}

	/**
	 * 更新附件属性的值
	 * 
	 * @param con
	 */
	private void updateCoredbAttachFileValues(Connection con) {
		// 查询出带有附件的配置项(配置项ID,模型编码,属性编码,属性ID)
		StringBuilder expression = new StringBuilder("select distinct real.id,clas.code,attribute.code,attribute.id from ");
		// Each row pairs an object instance with its class code and with the attachment attribute
		// whose ID is stored in relateType. Distinct removes repeats when an instance has several
		// files for one attribute.
		expression.append("res_object_real real,res_class clas, ITIL_ATTACHEDFILE_RELATION attachFileRelation,res_attribute attribute ");
		expression.append("where real.id=attachFileRelation.relateId and clas.id=real.class_id and attribute.id=attachFileRelation.relateType");
		String selectCoredbAttachFiles = expression.toString();
		// 根据上一个SQL的结果将CoreDB数据表中存储的FileId修改为ID串的形式
		expression = new StringBuilder("UPDATE %s ");
		expression.append("SET ");
		expression.append("%s ");
		expression.append("=");
		// wm_concat joins all file IDs for this instance and attribute into one comma-separated
		// string; for example, files a1 and b2 give 'a1,b2'.
		expression.append("(SELECT wm_concat(attachfileId) FROM ITIL_ATTACHEDFILE_RELATION WHERE ITIL_ATTACHEDFILE_RELATION.RELATEID='%s' and ITIL_ATTACHEDFILE_RELATION.RELATETYPE='%s') ");
		expression.append("where id ='%s'");
		String updateCoreDBAttachFilesStorage = expression.toString();
		// 去除多余的附件ID
		expression = new StringBuilder("delete ITIL_ATTACHEDFILE_RELATION where relateId in (select id from res_object_real)");
		String deleteCoreDBAttachFileRelation = expression.toString();
		boolean updateFailed = false;
		Statement st1 = null;
		Statement st2 = null;
		ResultSet rs = null;
		try {
			// With auto-commit off, the value updates and the delete are committed together in the
			// finally block.
			con.setAutoCommit(false);
			st1 = con.createStatement();
			st2 = con.createStatement();
			rs = st1.executeQuery(selectCoredbAttachFiles);
			while (rs.next()) {
				String objectInstanceId = rs.getString(1);
				String objectCode = rs.getString(2);
				String attributeCode = rs.getString(3);
				String attributeId = rs.getString(4);
				// 需要同时更新两个数据表
				boolean inter = false;
				// The body runs exactly twice. The first pass has inter false and uses
				// getTableName, the second has inter true and uses getRealTableName. After the
				// second pass, inter flips back to false and the loop ends.
				do {
					String tableName = inter ? PropertyConfig.getRealTableName(objectCode) : PropertyConfig.getTableName(objectCode);
					logger.info(String.format("更新表【%s】中配置项【%s】的附件属性【%s】属性值...", tableName, objectInstanceId, attributeCode));
					try {
						st2.executeUpdate(String.format(updateCoreDBAttachFilesStorage, tableName, attributeCode, objectInstanceId, attributeId, objectInstanceId));
					} catch (Exception e) {
						logger.error("更新属性值时出错:");
						// The flag keeps the relation rows from being deleted, because they are
						// the only source of the file IDs for the value that failed. Other rows
						// still proceed.
						updateFailed = true;
						if (logger.isDebugEnabled())
							logger.debug(e);
					}

				} while ((inter = !inter));
			}
			// 删除附件关系表中的无效数据
			if (!updateFailed)
				st1.execute(deleteCoreDBAttachFileRelation);

		} catch (SQLException e) {
			logger.error("数据库连接异常：", e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					logger.warn("数据库查询结果集（java.sql.ResultSet)关闭异常！");
				}
			try {
				if (st1 != null)
					st1.close();
				if (st2 != null)
					st2.close();
			} catch (SQLException e) {
				logger.warn("数据库连接声明（java.sql.Statement）关闭异常！");
			}
			try {
				// The commit runs even after a SQLException, so updates that already succeeded are
				// kept.
				con.commit();
			} catch (SQLException e) {
				logger.warn("数据库连接提交事务出现异常！");
			}
		}
	}

	/**
	 * 修改CoreDB数据表结构
	 * 
	 * @param con
	 */
	private void alterCoreDBTable(Connection con) {
		// 首先更新表res_attribute
		StringBuilder expression = new StringBuilder("update res_attribute set params=replace(params,'64','");
		// Replaces the text '64' anywhere in params with the max length; for example, a params
		// value containing 64 ends up containing 4000.
		expression.append(AttachFileAttributeMaxLength).append("') where datatype='attachFile'");
		String updateCurrentAttribute = expression.toString();
		// 查询出所有的附件属性
		String selectAttachFileAttributeCode = "select attribute.code,class.path from res_attribute attribute,res_class class where attribute.datatype='attachFile' and class.id=attribute.class_id";
		// 查询该模型及其下级模型的编码
		String selectTempletCodeOfAttachFileAttribute = "select code from res_class where path like '%s'";
		// 修改附件属性列的长度
		expression = new StringBuilder("alter table %s modify %s varchar2(").append(AttachFileAttributeMaxLength).append(")");
		String modifyColumn = expression.toString();
		Statement st1 = null;
		Statement st2 = null;
		Statement st3 = null;
		ResultSet crs = null;
		ResultSet rs = null;
		try {
			st1 = con.createStatement();
			st2 = con.createStatement();
			st3 = con.createStatement();
			con.setAutoCommit(false);
			st1.execute(updateCurrentAttribute);
			crs = st1.executeQuery(selectAttachFileAttributeCode);
			while (crs.next()) {
				String code = crs.getString(1);
				String classPath = crs.getString(2);
				// 根据属性中的类路径获取配置项模型的Code
				rs = st2.executeQuery(String.format(selectTempletCodeOfAttachFileAttribute, (classPath + "%")));
				while (rs.next()) {
					String templetCode = rs.getString(1);
					boolean inter = false;
					do {
						String tableName = inter ? PropertyConfig.getRealTableName(templetCode) : PropertyConfig.getTableName(templetCode);
						try {
							// A table or column that cannot be altered is logged and skipped, and
							// the remaining tables are still processed.
							st3.execute(String.format(modifyColumn, tableName, code));
						} catch (Exception e) {
							logger.warn("升级CoreDB对附件的存储异常：无法修改表" + tableName + "的列" + code + "为VARCHAR2(" + AttachFileAttributeMaxLength + ")");
							if (logger.isDebugEnabled())
								logger.debug(e);
						}
					} while ((inter = !inter));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("数据库连接异常！", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (crs != null)
					crs.close();
				if (st1 != null)
					st1.close();
				if (st2 != null)
					st2.close();
				if (st3 != null)
					st3.close();
			} catch (SQLException e) {
				logger.warn("数据库查询结果集(java.sql.ResultSet)或者连接声明(java.sql.Statement)关闭异常！");
			}
			try {
				// This commits the params update together with any ALTER statements that
				// succeeded.
				con.commit();
			} catch (SQLException e) {
				logger.warn("数据库连接提交事务失败！");
			}

		}
	}

	/**
	 * 升级操作只会进行一次。升级完成后在CoreDB数据表中的所有带有附件属性的表的附件属性的长度都变为4000.
	 * 通过该方法判定升级是否已经进行过，如果存在带有附件属性的数据表且该表中的附件属性的类型长度！=4000，则需要升级
	 * 
	 * @param con
	 */
	private boolean ifNeedUpdate(Connection con) {
		// Counts VARCHAR2 columns in the current user's RES_REAL_ tables whose names match an
		// uppercased attachFile attribute code and whose length differs from the max. Any such
		// column means the upgrade is needed.
		StringBuilder expression = new StringBuilder("select count(*) from all_tab_columns where owner=(select user from dual) and table_name like");
		expression.append("'RES_REAL_%' and column_name in (SELECT UPPER(CODE) FROM RES_ATTRIBUTE WHERE DATATYPE='attachFile') and data_type='VARCHAR2' AND CHAR_LENGTH !=");
		expression.append(AttachFileAttributeMaxLength);
		String queryIfNeedUpdate = expression.toString();
		int count;
		try {
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(queryIfNeedUpdate);
			rs.next();
			count = rs.getInt(1);
			if (count == 0)
				return false;
			else
				return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any error in the check is treated as meaning no upgrade is needed.
			return false;
		}

	}
}
