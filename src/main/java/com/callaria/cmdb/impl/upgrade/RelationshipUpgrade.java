/*
 * Moves an existing CMDB onto relationship types and skips the work when the res_object table
 * yields no row. Otherwise it starts an embedded CoreDB with RMI off, registers seven built-in
 * relationship subtypes through the model service, and runs the bundled SQL script on the same
 * JDBC connection. It then runs the model upgrade bean if one is present and shuts CoreDB down.
 * Any failure is rethrown as EnvironmentException, and the connection is closed in every case.
 */
package com.callaria.cmdb.impl.upgrade;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.impl.service.CMDBModelServiceImpl;
import com.callaria.coredb.CoreDB;
import com.callaria.coredb.model.logic.ModelAutoUpdate;
import com.callaria.coredb.util.DataSourceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 升级已有的关系类实例
 */
public class RelationshipUpgrade {
	private static final Log logger = LogFactory.getLog(RelationshipUpgrade.class);

	public static void main(String[] args) {
		new RelationshipUpgrade().upgrade();
		System.exit(0);
	}

	public void upgrade() {
		logger.debug("关系数据升级开始...");
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			conn = DataSourceUtil.getCoredbConnection();
			st = conn.createStatement();

			// 判断CMDB中目前是否有数据，若无数据则不进行关系数据转换(首次初始化)
			boolean isCMDBHasData = false;
			try {
				// The rownum clause is Oracle syntax. On another database the query throws, the
				// empty catch swallows it, and the flag stays false. An empty table has the same
				// result, so both cases end the upgrade early.
				rs = st.executeQuery("select id from res_object where rownum = 1"); // oracle
				isCMDBHasData = rs.next();
			} catch (Exception e) {
			}
			if (!isCMDBHasData) {
				logger.info("关系数据升级取消。CMDB属于首次初始化，不需要使用关系升级。");
				return;
			}

			logger.debug("启动内部CMDB");
			Properties opts = new Properties();
			opts.put(CoreDB.OPT_RMI_ENABLE, Boolean.toString(false));
			// This is a JVM-wide property and stays set after this method returns. Model upgrading
			// is instead triggered explicitly further down.
			System.setProperty("coredb.model.autoUpdate", Boolean.toString(false)); // 禁用coredb自动的模型升级
			CoreDB coredb = new CoreDB(opts);
			coredb.startup();

			// 创建关系子类
			logger.debug("建立关系子类开始");
			// Every call builds a non-abstract, built-in subtype of "Relationship" from "Object"
			// to "Object". The calls differ only in code, name, description and display type.
			createRelationshipType("ComponentOf", "Relationship", "组成", "源CI是目标CI的一个组件", false, true, "Object", "Object", RelationshipType.DISPLAY_TYPE_L2);
			createRelationshipType("HasMember", "Relationship", "具有", "源CI管理着目标CI", false, true, "Object", "Object", RelationshipType.DISPLAY_TYPE_L3);
			createRelationshipType("UplinkTo", "Relationship", "上联", "源链路CI上联到目标CI", false, true, "Object", "Object", RelationshipType.DISPLAY_TYPE_L1);
			createRelationshipType("DownlinkTo", "Relationship", "下联", "源链路CI下联到目标CI", false, true, "Object", "Object", RelationshipType.DISPLAY_TYPE_L1);
			createRelationshipType("RunningOn", "Relationship", "运行", "源CI运行在目标CI上", false, true, "Object", "Object", RelationshipType.DISPLAY_TYPE_L1);
			createRelationshipType("Use", "Relationship", "使用", "源CI使用目标CI", false, true, "Object", "Object", RelationshipType.DISPLAY_TYPE_L1);
			createRelationshipType("VirtualizedBy", "Relationship", "虚拟化", "源CI通过目标CI虚拟化得出", false, true, "Object", "Object", RelationshipType.DISPLAY_TYPE_L4);

			// 执行SQL脚本RelationshipUpgrade.sql，进行引用数据迁移
			logger.debug("执行引用转关系开始");
			// The script runs on the shared connection with auto-commit switched off, and the
			// connection is left that way until it is closed.
			executeScriptFromResource("RelationshipUpgrade.sql", conn, st);

			// 如果存在模型升级类（modelAutoUpdate），则进行模型自动升级
			ModelAutoUpdate update = (ModelAutoUpdate) coredb.getContext().getBean("modelAutoUpdate");
			if (update == null) {
				logger.warn("获取模型升级类失败，只能启动cmdb进行模型升级。");
			} else
				update.checkAndUpgrade();

			logger.debug("关闭内部CoreDB");
			coredb.shutdown();

			logger.info("关系数据升级完成。");
		} catch (Throwable e) {
			// Throwable is caught, so Errors as well as exceptions are wrapped. The message embeds
			// the original exception's toString.
			throw new EnvironmentException(String.format("关系数据升级失败。错误：%s", e), e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.warn(String.format("关闭数据库连接失败。错误：%s", e));
					logger.debug("堆栈：", e);
				}
			}
		}
	}

	/**
	 * Splits a script into statements at the last semicolon of each line and accumulates lines
	 * that lack one. For example, "update t" followed by "set a = 1;" runs as "update t\nset a =
	 * 1". A line equal to "commit;" only commits. A failing statement is logged and skipped, and a
	 * final commit follows the last line. Text after the last semicolon-terminated line is never
	 * executed.
	 */
	private void executeScriptFromResource(String resourcePath, Connection conn, Statement st) throws IOException, SQLException {
		// The relative name resolves inside this class's package. If the resource is missing, the
		// stream is null and the reader constructor throws before the try block.
		BufferedReader in = new BufferedReader(new InputStreamReader(RelationshipUpgrade.class.getResourceAsStream(resourcePath), "UTF-8"));
		try {
			conn.setAutoCommit(false);
			StringBuffer sql = new StringBuffer();
			while (true) {
				String line = in.readLine();
				if (line == null)
					break;
				String lineTrim = line.trim();
				if (!lineTrim.endsWith(";")) {
					if (sql.length() > 0)
						sql.append("\n");
					sql.append(line);
					continue;
				} else if (lineTrim.equalsIgnoreCase("commit;")) {
					conn.commit();
					continue;
				}

				// Only the last semicolon on the line counts. "delete from a; delete from b;" is
				// sent as the single statement "delete from a; delete from b".
				int pos = line.indexOf(";");
				while (true) {
					int nextPos = line.indexOf(";", pos + 1);
					if (nextPos < 0)
						break;
					pos = nextPos;
				}
				if (sql.length() > 0)
					sql.append("\n");
				sql.append(line.subSequence(0, pos));

				logger.info("执行升级SQL：" + sql);
				try {
					st.execute(sql.toString());
				} catch (Exception e) {
					// Later statements still run and are still committed after a failure.
					logger.warn(String.format("执行升级SQL失败。错误：%s", e)); // 允许发现错误忽略，继续进行其它
					logger.debug("堆栈：", e);
				}
				sql = new StringBuffer();
			}
			conn.commit();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				logger.warn(String.format("关闭资源输入流失败。错误：%s", e));
				logger.debug("堆栈：", e);
			}
		}
	}

	/**
	 * The parameters map one-to-one onto RelationshipType setters. The second argument of
	 * addTemplate is always null here.
	 */
	private void createRelationshipType(String code, String parentCode, String name, String descr, boolean _abstract, boolean builtin, String srcTemplateCode, String destTemplateCode, String displayType) {
		RelationshipType type = new RelationshipType();
		type.setCode(code);
		type.setParentCode(parentCode);
		type.setName(name);
		type.setDescr(descr);
		type.setAbstract(_abstract);
		type.setBuiltin(builtin);
		type.setSrcTemplateCode(srcTemplateCode);
		type.setDestTemplateCode(destTemplateCode);
		type.setDisplayType(displayType);
		CMDBModelServiceImpl.getDefault().addTemplate(type, null);
	}
}
