/*
 * Creates a CI type with an identifier expression and one int attribute, runs Exporter.export on a
 * connection from the data source, and opens the resulting workbook with jxl. Any file with the
 * same name is moved aside first and restored afterwards, and the export itself is moved into a
 * per-run temp directory. The test checks the sheet names in order and the cells that hold the new
 * type and its attribute.
 */
package com.callaria.coredb.cmdtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.coredb.test.TestContext;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ExporterTest {

	@Test
	public void exportsTheModelTablesToEightSheets() throws Exception {
		String code = "Exp" + Long.toString(System.currentTimeMillis(), 36);
		Template type = new Template();
		type.setCode(code);
		type.setName("导出");
		type.setShortCode(code);
		type.setIdentifierExpr("E-${sequence}");
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("disk", "磁盘", "int"));
		TestContext.getInstance().getCMDBModelClient().addTemplate(type, attrs);

		// Exporter写到当前目录的CMDB-V<yyMMdd>.xls：先移开同名文件，导出后把结果移到临时目录
		File file = new File(String.format("CMDB-V%s.xls", new SimpleDateFormat("yyMMdd").format(new Date())));
		File dir = new File(FileUtils.getTempDirectory(), code);
		File kept = new File(dir, "kept.xls");
		File exported = new File(dir, file.getName());
		// An export already written today would be overwritten, so it is parked in the temp
		// directory as kept.xls.
		if (file.exists())
			FileUtils.moveFile(file, kept);
		Connection conn = ((DataSource) TestContext.getInstance().getContext().getBean("dataSource")).getConnection();
		try {
			Exporter.export(conn);
			// Runs only if export returns normally. Moving the export out first lets the restore
			// below put kept.xls back under the same name.
			FileUtils.moveFile(file, exported);
		} finally {
			conn.close();
			// The connection is closed and the earlier file restored even when the export fails.
			if (kept.exists())
				FileUtils.moveFile(kept, file);
		}

		Workbook book = Workbook.getWorkbook(exported);
		try {
			assertArrayEquals(new String[] { "说明", "CI类型", "CI属性", "CI指标", "状态指标", "性能指标", "性能指标组", "同步项目" },
					book.getSheetNames());
			Sheet types = book.getSheet("CI类型");
			// findCell returns the first cell whose text equals the code. The type's name is in
			// column 2 and the identifier expression in column 4 of the same row.
			Cell cell = types.findCell(code);
			assertNotNull(cell);
			assertEquals("导出", types.getCell(2, cell.getRow()).getContents());
			assertEquals("E-${sequence}", types.getCell(4, cell.getRow()).getContents());

			Sheet details = book.getSheet("CI属性");
			Cell disk = details.findCell("disk");
			assertNotNull(disk);
			// In the attribute sheet, the name sits one column to the right of the code and the
			// data type three columns to the right.
			assertEquals("磁盘", details.getCell(disk.getColumn() + 1, disk.getRow()).getContents());
			assertEquals("int", details.getCell(disk.getColumn() + 3, disk.getRow()).getContents());
		} finally {
			book.close();
			// Removes the per-run temp directory along with the exported file.
			FileUtils.deleteQuietly(dir);
		}
	}
}
