/*
 * Exports the configuration-model database into a multi-sheet Excel workbook through JDBC and the
 * jxl library. The public static export overloads either open an Oracle connection from a host and
 * port or a URL, or take a caller's connection. They then run exportToFile, which adds eight
 * sheets in a fixed order: a summary, class list, class attributes, class indicators, state
 * indicators, performance indicators, indicator groups and sync items. Every sheet method reads
 * through the one shared connection field and advances its own row cursor by the row counts
 * ExcelUtil.writeTable returns. Failures are logged rather than thrown to the caller.
 */
package com.callaria.coredb.cmdtool;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import oracle.jdbc.OracleDriver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Exporter {
	private static final Log logger = LogFactory.getLog(Exporter.class);
	/**
	 * Shared by every sheet method; this class never closes it, only the URL-based export overload
	 * does.
	 */
	private Connection connection;
	
	public Exporter(Connection conn) {
		this.connection = conn;
	}
	
	/**
	 * Doubles each single quote so a value can sit inside a SQL string literal, e.g. O'Neil
	 * becomes O''Neil; a null stays null, and StringBuilder.append then writes the text null.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Writes to a file in the working directory named with a six-digit year-month-day stamp, so
	 * two runs on the same day target the same name; any exception is logged as a warning and
	 * swallowed.
	 */
	public static void export(Connection conn) {
		SimpleDateFormat formater = new SimpleDateFormat("yyMMdd");
		String filename = String.format("CMDB-V%s.xls",formater.format(new Date()));
		try {
			logger.info("CoreDB导出开始...");
			Exporter exporter = new Exporter(conn);
			exporter.exportToFile(filename);
			logger.info("CoreDB导出完成。");
		} catch (Exception e) {
			logger.warn("CoreDB导出失败" + e.getMessage());
			if (logger.isDebugEnabled())
				logger.debug(e);
		}
	}
	
	/**
	 * Registers the Oracle driver on each call before connecting; a connection failure is logged
	 * with the URL and user name, and the method returns without exporting.
	 */
	public static void export(String url, String username, String password) {
		Connection conn;
		try {
			DriverManager.registerDriver(new OracleDriver());
			conn = DriverManager.getConnection(url, username, password);
		} catch (SQLException e) {
			logger.error(String.format("数据库连接失败。参数[url: %s userName: %s]", url, username) + e.getMessage());
			if (logger.isDebugEnabled())
				logger.debug(e);
			return;
		}
		
		// export(conn) already catches its own exceptions, so this catch only sees what escapes
		// that handler; the finally closes the connection this overload opened.
		try {
			Exporter.export(conn);
		} catch (Exception e) {
			logger.warn("CoreDB导出失败" + e.getMessage());
			if (logger.isDebugEnabled())
				logger.debug(e);
		}	finally {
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
	
	public static void export(String ip, int port, String username, String password) {
		export(String.format("jdbc:oracle:thin:@%s:%d:orcl", ip, port), username, password);
	}
	
	/**
	 * The post-increment hands each sheet method the next index 0 to 7, so the call order fixes
	 * the tab order; the finally writes and closes the workbook even when a sheet throws, leaving
	 * the sheets built so far in the file.
	 */
	private void exportToFile(String filename) throws Exception {
		WritableWorkbook file = Workbook.createWorkbook(new File(filename));
		try {
			int sheetIndex = 0;
			exportVersion(file, sheetIndex++);
			exportTempletList(file, sheetIndex++);
			exportTempletDetail(file, sheetIndex++);
			exportTempletIndictor(file, sheetIndex++);
			exportStateIndictorType(file, sheetIndex++);
			exportPerfIndictorType(file, sheetIndex++);
			exportPerfIndictorTypeGroup(file, sheetIndex++);	
			exportSyncItem(file, sheetIndex++);
		} finally {
			file.write();
			file.close();
		}
	}

	/**
	 * For each template sync source, writes a two-row header block, a column header row and a
	 * table of that source's attributes, relationships and indicators, then leaves one blank row.
	 */
	private void exportSyncItem(WritableWorkbook file, int sheetIndex) throws Exception {
		WritableSheet sheet = file.createSheet("同步项目", sheetIndex);
		ExcelUtil.setColumnWidth(sheet, 0, new Integer[] { 15, 20, 20, 20, 10 });

		// The outer cursor stays open while writeTable runs further queries on the same
		// connection.
		String sql = "select object_code, srcsys, srcdescr from res_sync_source where object_type = 'template' order by srcsys";
		PreparedStatement ps = connection.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		int row = 0;
		try {
			while (rs.next()) {
				String code = rs.getString(1);
				String srcSys = rs.getString(2);
				String srcDescr = rs.getString(3);

				ExcelUtil.writeHeader(sheet, row, 0, "编码");
				ExcelUtil.writeHeaderData(sheet, row, 1, code);
				ExcelUtil.writeHeader(sheet, row, 2, "来源系统");
				ExcelUtil.writeHeaderData(sheet, row, 3, srcSys);
				row++;

				ExcelUtil.writeHeader(sheet, row, 0, "来源说明");
				ExcelUtil.writeHeaderData(sheet, row, 1, srcDescr);
				// Merges columns 1 to 3 so the description spans the width of the code and
				// source-system cells above it.
				sheet.mergeCells(1, row, 3, row);
				row++;

				ExcelUtil.writeHeader(sheet, row, 0, new String[] { "类型", "编码", "名称", "来源说明" });
				row++;

				// Unions three lists filtered by the current owner code and source system.
				// Attributes join a class to every class whose code occurs anywhere in its path,
				// so inherited attributes appear too. Relationships and indicators left-join for a
				// name, giving null when no match exists. decode maps the two indicator object
				// types to labels and anything else to a third label.
				sql = new StringBuilder("select '属性' object_type, object_code, a.name object_name, srcdescr ")
						.append(" from res_sync_source")
						.append(" inner join ( ")
						.append("\tselect c.code class_code, c.path class_path, sc.code attr_class_code, a.code, a.name ")
						.append("\tfrom res_class c  ")
						.append("\tinner join res_class sc on c.path like '%' || sc.code || '%' ")
						.append("\tinner join res_attribute a on sc.id = a.class_id ) a on object_type = 'attribute' and object_code = a.code and a.class_code = owner_code")
						.append(" where owner_code = '").append(escapeLiteral(code)).append("' and srcsys = '").append(escapeLiteral(srcSys)).append("'")
						.append(" union ")
						.append(" select '关系' object_type, object_code, c.name object_name, srcdescr")
						.append(" from res_sync_source")
						.append(" left join res_class c on object_code = c.code")
						.append(" where object_type = 'relationship' and owner_code = '").append(escapeLiteral(code)).append("' and srcsys = '").append(escapeLiteral(srcSys)).append("'")
						.append(" union ")
						.append(" select decode(object_type, 'indicator-perf', '性能指标', 'indicator-state', '状态指标', '未知') object_type, object_code, i.name object_name, srcdescr")
						.append(" from res_sync_source")
						.append(" left join res_indictor i on object_code = i.code")
						.append(" where object_type like 'indicator-%' and owner_code = '").append(escapeLiteral(code)).append("' and srcsys = '").append(escapeLiteral(srcSys)).append("'")
						.toString();
				// Adds the row count from writeTable; the sql variable is reused, which is
				// harmless because the outer statement was already executed.
				row += ExcelUtil.writeTable(sheet, row, 0, connection, sql);

				logger.info(String.format("同步项目[code: %s srcsys: %s]指标输出完成", code, srcSys));
				row++;
			}
		} finally {
			rs.close();
			ps.close();
		}
	}

	/**
	 * For each class except address, in path order, writes a header row, a column header row, then
	 * its state indicators and performance indicator groups as two consecutive tables, followed by
	 * one blank row.
	 */
	private void exportTempletIndictor(WritableWorkbook file, int sheetIndex) throws Exception {
		WritableSheet sheet = file.createSheet("CI指标", sheetIndex);
		ExcelUtil.setColumnWidth(sheet, 0, new Integer[] { 30, 15, 20, 30, 10, 10, 10, 10 });
		
		String sql = "select code, path, name, id from res_class where code not in ('address') order by path";
		PreparedStatement ps = connection.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		int row = 0;
		try {
			while (rs.next()) {
				String code = rs.getString(1);
				String path = rs.getString(2);
				
				ExcelUtil.writeHeader(sheet, row, 0, "编码");
				ExcelUtil.writeHeaderData(sheet, row, 1, code);
				
				ExcelUtil.writeHeader(sheet, row, 2, "路径");
				ExcelUtil.writeHeaderData(sheet, row, 3, rs.getString(2));
				
				ExcelUtil.writeHeader(sheet, row, 4, "名称");
				ExcelUtil.writeHeaderData(sheet, row, 5, rs.getString(3));
				row++;
				
				ExcelUtil.writeHeader(sheet, row, 0, new String[] { "类型", "ID",
						"编码", "名称", "说明", "继承来源" });
				row++;
				
				// The inner select keeps the current class and every class whose path is a prefix
				// of its path, i.e. its ancestors. isinher is 0 only when the path equals the
				// current one, so own rows show the own label and inherited rows show the
				// ancestor's code.
				sql = new StringBuilder("select '状态指标' type, i.id, i.code, i.name, i.descr, decode(c.isinher, 1, c.code, '自有') ")
					.append("from (select id, code, path, name, decode(c.path, '").append(escapeLiteral(path)).append("', 0, 1) isinher ")
					.append("    from res_class c ")
					.append("    where '").append(escapeLiteral(path)).append("' like c.path || '%' ")
					.append("    order by path) c ")
					.append("    inner join res_class_indictor_map m on c.id = m.classid ")
					.append("    inner join res_indictor i on i.id = m.indictorid ")
					.append("order by c.path, i.code").toString();
				row +=  ExcelUtil.writeTable(sheet, row, 0, connection, sql);
				
				// Same ancestor selection as above, joined to indicator groups instead; it shares
				// the column header row written earlier and follows the first table directly.
				sql = new StringBuilder("select '性能指标组' type, g.id, g.code, g.name, g.descr, decode(c.isinher, 1, c.code, '自有') ")
				.append(" from (select id, code, path, name, decode(c.path, '").append(escapeLiteral(path)).append("', 0, 1) isinher ")
				.append("    from res_class c ")
				.append("    where '").append(escapeLiteral(path)).append("' like c.path || '%' ")
				.append("    order by path) c ")
				.append("    inner join res_class_group_map m on c.id = m.classid ")
				.append("    inner join res_indictor_group g on g.id = m.groupid ")
				.append("order by c.path, g.code").toString();
				row +=  ExcelUtil.writeTable(sheet, row, 0, connection, sql);
				
				row++;
				logger.info(String.format("CI[code: %s]指标输出完成", code));
			}
		} finally {
			rs.close();
			ps.close();
		}
	}

	/**
	 * Writes a title merged over two columns, a two-column header, the generation time, then one
	 * count row per call below, so the rows are filled in sequence.
	 */
	private void exportVersion(WritableWorkbook file, int sheetIndex) throws Exception {
		WritableSheet sheet = file.createSheet("说明", sheetIndex);
		int row = 0;
		ExcelUtil.writeHeader(sheet, row, 0, "CMDB导出说明");
		sheet.mergeCells(0,  row,  1,  row);
		row++;
		ExcelUtil.writeHeader(sheet, row, 0, new String[] { "项目", "值" });
		ExcelUtil.setColumnWidth(sheet, 0, new Integer[] { 20, 30 });
		row++;
		
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ExcelUtil.writeCell(sheet, row, 0, "生成时间");
		ExcelUtil.writeCell(sheet, row, 1, formater.format(new Date()));
		row++;

		// row++ passes the current row and then advances, so the five counts fill consecutive
		// rows.
		exportTableCount(sheet, row++, "CI类型数量",
				"res_class", "code not in ('address')");
		exportTableCount(sheet, row++, "CI属性数量",
				"res_attribute", null);
		exportTableCount(sheet, row++, "状态指标数量",
				"res_indictor", "type = 0");
		exportTableCount(sheet, row++, "性能指标数量",
				"res_indictor", "type = 1");
		exportTableCount(sheet, row++, "性能指标组数量",
				"res_indictor_group", null);
	}

	/**
	 * Builds select count(*) from the table with an optional filter, e.g. res_indictor and type =
	 * 0 give select count(*) from res_indictor where type = 0; a null filter counts every row.
	 */
	private void exportTableCount(WritableSheet sheet, int startRow,
			String name, String table, String where) throws Exception {
		String sql;
		if (where == null)
			where = "";
		else
			where = new StringBuilder(" where ").append(where).toString();
		sql = new StringBuilder("select count(*) from ")
			.append(table)
			.append(where).toString();

		PreparedStatement ps = connection.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		try {
			// A count(*) without group by returns exactly one row, so the result of next() is not
			// checked.
			rs.next();
			int count = rs.getInt(1);
			ExcelUtil.writeCell(sheet, startRow, 0, name);
			ExcelUtil.writeCell(sheet, startRow, 1, Integer.toString(count));
		} finally {
			rs.close();
			ps.close();
		}
	}

	/**
	 * For each indicator group, writes a two-row header with the label cell merged down both rows,
	 * then a table of its performance indicators.
	 */
	private void exportPerfIndictorTypeGroup(WritableWorkbook file,
			int sheetIndex) throws Exception {
		WritableSheet sheet = file.createSheet("性能指标组", sheetIndex);
		ExcelUtil.setColumnWidth(sheet, 0, new Integer[] { 10, 20, 20, 10, 10, 10, 40 });
		
		String sql = "select id, code, name, decode(builtin, 1, '是', '否'), descr from res_indictor_group order by code";
		PreparedStatement ps = connection.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		int row = 0;
		try {
			while (rs.next()) {
				String code = rs.getString(2);
				String id = rs.getString(1);
				ExcelUtil.writeHeader(sheet, row, 0, "指标组");
				
				ExcelUtil.writeHeader(sheet, row, 1, "ID");
				ExcelUtil.writeHeaderData(sheet, row, 2, id);
				
				ExcelUtil.writeHeader(sheet, row, 3, "编码");
				ExcelUtil.writeHeaderData(sheet, row, 4, code);
				
				ExcelUtil.writeHeader(sheet, row, 5, "是否内置");
				ExcelUtil.writeHeaderData(sheet, row, 6, rs.getString(4));
				// Merges column 0 of this row and the next, so the group label spans both header
				// rows.
				sheet.mergeCells(0,  row,  0, row +1);
				row++;
				
				ExcelUtil.writeHeader(sheet, row, 1, "名称");
				ExcelUtil.writeHeaderData(sheet, row, 2, rs.getString(3));
				
				ExcelUtil.writeHeader(sheet, row, 3, "说明");
				ExcelUtil.writeHeaderData(sheet, row, 4, rs.getString(5));
				sheet.mergeCells(4,  row,  6, row);
				row++;
				
				// The helper writes one column header row and returns only the data row count, so
				// adding 2 covers that header plus one blank separator; e.g. 3 indicators advance
				// the cursor by 5.
				row += exportPerfIndictorType(sheet, row, 0, 
						String.format("exists (select * from res_group_indictor_map gm where gm.groupid = '%s' and gm.indictorid = res_indictor.id)", escapeLiteral(id))) + 2;
				
				logger.info(String.format("指标组[code: %s]输出完成", code));
			}
		} finally {
			rs.close();
			ps.close();
		}
	}

	/**
	 * For each class except address, writes a header row, a column header row, then all attributes
	 * of the class and its ancestors in path and sort order, followed by one blank row.
	 */
	private void exportTempletDetail(WritableWorkbook file, int sheetIndex)
			throws Exception {
		WritableSheet sheet = file.createSheet("CI属性", sheetIndex);
		ExcelUtil.setColumnWidth(sheet, 0, new Integer[] { 30, 15, 20, 30, 10, 10, 10, 10 });
		
		String sql = "select code, path, name, id from res_class where code not in ('address') order by path";
		PreparedStatement ps = connection.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		int row = 0;
		try {
			while (rs.next()) {
				String code = rs.getString(1);
				String path = rs.getString(2);
				
				ExcelUtil.writeHeader(sheet, row, 0, "编码");
				ExcelUtil.writeHeaderData(sheet, row, 1, code);
				
				ExcelUtil.writeHeader(sheet, row, 2, "路径");
				ExcelUtil.writeHeaderData(sheet, row, 3, rs.getString(2));
				
				ExcelUtil.writeHeader(sheet, row, 4, "名称");
				ExcelUtil.writeHeaderData(sheet, row, 5, rs.getString(3));
				// Merges columns 5 to 9 so the name spans the remaining attribute columns.
				sheet.mergeCells(5, row, 9, row);
				row++;
				
				ExcelUtil.writeHeader(sheet, row, 0, new String[] { "ID",
						"编码", "名称", "说明", "数据类型", "是否内置", "缺省值", "最小重复次数", "最大重复次数", "继承来源" });
				row++;
				
				// for 'refer' attributes, the target class id is cut out of the params text to show its code
				sql = new StringBuilder("select a.id, a.code, a.name, a.descr, decode(a.datatype, 'refer', a.datatype || '[' || rc.code || ']', a.datatype) datatype, decode(a.builtin, 1, '是', '否'), a.default_value, a.minvalcount, a.maxvalcount, decode(c.isinher, 1, c.code, '自有') ")
					.append("from (select id, code, path, name, decode(c.path, '").append(escapeLiteral(path)).append("', 0, 1) isinher ")
					.append("    from res_class c ")
					.append("    where '").append(escapeLiteral(path)).append("' like c.path || '%' ")
					.append("    order by path) c ")
					.append("    inner join res_attribute a on c.id = a.class_id ")
					.append("\t\t left join res_class rc on rc.id = substr(a.params, ")
					.append("        instr(a.params, '$params.referTargetType$^$') + 26, ")
					.append("        instr(a.params, '$?$', instr(a.params, '$params.referTargetType$^$')) - instr(a.params, '$params.referTargetType$^$') - 26)")
					.append(" order by c.path, a.sortidx")
					.toString();
				
				// The added 1 leaves a blank row before the next class block.
				row +=  ExcelUtil.writeTable(sheet, row, 0, connection, sql) + 1;
				logger.info(String.format("CI[code: %s]属性输出完成", code));
			}
		} finally {
			rs.close();
			ps.close();
		}
	}
	
	/**
	 * Writes the column header at startRow and the data from the row below; a non-null where is
	 * appended as an extra and-condition on type = 1; the returned count excludes the header row.
	 */
	private int exportPerfIndictorType(WritableSheet sheet, int startRow, int startCol, String where) throws Exception {
		ExcelUtil.writeHeader(sheet, startRow, startCol, new String[] { "ID", "编码", "名称", "单位", "精度", "是否内置", "说明" });
		where = where == null ? "" : new StringBuilder(" and ").append(where).toString();
		String sql = String.format("select id, code, name, unit, decimalsize, decode(builtin, 1, '是', '否'), descr from res_indictor where type = 1 %s order by code", where);
		return ExcelUtil.writeTable(sheet, startRow + 1, startCol,  connection, sql);
	}
	
	/**
	 * Lists every performance indicator by passing no extra filter; the logged count excludes the
	 * header row.
	 */
	private void exportPerfIndictorType(WritableWorkbook file, int sheetIndex) throws Exception {
		WritableSheet sheet = file.createSheet("性能指标", sheetIndex);
		ExcelUtil.setColumnWidth(sheet, 0, new Integer[] { 10, 20, 20, 10, 10, 10, 40 });
		int rows = exportPerfIndictorType(sheet, 0, 0, null);
		logger.info(String.format("性能指标输出完成，共输出%d行", rows));
	}

	/**
	 * Writes the header in row 0 and the state indicators, type 0, from row 1 in code order.
	 */
	private void exportStateIndictorType(WritableWorkbook file, int sheetIndex) throws Exception {
		WritableSheet sheet = file.createSheet("状态指标", sheetIndex);
		ExcelUtil.setColumnWidth(sheet, 0, new Integer[] { 10, 20, 20, 10, 40 });
		ExcelUtil.writeHeader(sheet, 0, 0, new String[] { "ID", "编码", "名称", "是否内置", "说明" });
		String sql = "select id, code, name, decode(builtin, 1, '是', '否'), descr from res_indictor where type = 0 order by code";
		int rows = ExcelUtil.writeTable(sheet, 1, 0,  connection, sql);
		logger.info(String.format("状态指标输出完成，共输出%d行", rows));
	}

	/**
	 * Lists every class except address in path order, with the builtin and abstract flags shown as
	 * yes or no labels.
	 */
	private void exportTempletList(WritableWorkbook file, int sheetIndex)
			throws Exception {
		WritableSheet sheet = file.createSheet("CI类型", sheetIndex);
		ExcelUtil.setColumnWidth(sheet, 0, new Integer[] { 30, 15, 20, 30, 30, 10, 10, 40 });
		ExcelUtil.writeHeader(sheet, 0, 0, new String[] { "ID", "编码", "名称", "路径",
				"标示符表达式", "是否内置", "是否虚类", "说明" });
		String sql = "select id, code, name, path, identifierexpr, decode(builtin, 1, '是', '否'), decode(abstract, 1, '是', '否'), descr from res_class where code not in ('address') order by path";
		int rows = ExcelUtil.writeTable(sheet, 1, 0,  connection, sql);
		logger.info(String.format("CI类型输出完成，共输出%d行", rows));
	}
}
