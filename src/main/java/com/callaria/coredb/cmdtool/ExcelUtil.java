/*
 * Writes styled text cells into jxl sheets. Three cell styles are built lazily per sheet, kept in
 * a shared cache, and used by every write: a bold grey centred header, ivory header data, and a
 * plain cell, all thin-bordered Arial 10. Calls that target the same sheet share its formats.
 * writeTable runs a SQL query and writes each result row into a row of cells.
 */
package com.callaria.coredb.cmdtool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.WeakHashMap;

import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

/**
 * Excel（jxl）输出工具：标题、标题数据、普通单元格及SQL查询结果表格。
 */
public class ExcelUtil {
	/**
	 * Indexes into each sheet's format array; their order must match the array built in getFormat.
	 */
	private static final int FORMAT_HEADER = 0;
	private static final int FORMAT_HEADER_DATA = 1;
	private static final int FORMAT_CELL = 2;

	/**
	 * A jxl cell format belongs to the workbook it is first used in, so the formats are made once
	 * per sheet instead of being shared by every export.
	 */
	private static final Map<WritableSheet, WritableCellFormat[]> formats = new WeakHashMap<WritableSheet, WritableCellFormat[]>();

	private static WritableCellFormat getFormat(WritableSheet sheet, int type) throws WriteException {
		// Locking the shared map makes lookup and creation one step, so two threads writing the
		// same sheet get the same formats.
		synchronized (formats) {
			WritableCellFormat[] sheetFormats = formats.get(sheet);
			// All three formats are built together the first time a sheet is used.
			if (sheetFormats == null) {
				WritableCellFormat header = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD));
				header.setBackground(Colour.GREY_25_PERCENT);
				header.setAlignment(Alignment.CENTRE);
				header.setBorder(Border.ALL, BorderLineStyle.THIN);
				WritableCellFormat headerData = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10));
				headerData.setBackground(Colour.IVORY);
				headerData.setBorder(Border.ALL, BorderLineStyle.THIN);
				WritableCellFormat cell = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10));
				cell.setBorder(Border.ALL, BorderLineStyle.THIN);
				sheetFormats = new WritableCellFormat[] { header, headerData, cell };
				formats.put(sheet, sheetFormats);
			}
			// type must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
			return sheetFormats[type];
		}
	}

	/**
	 * 设置从startCol开始各列的宽度（字符数），null表示该列不设置
	 */
	public static void setColumnWidth(WritableSheet sheet, int startCol, Integer[] widths) {
		// widths may hold nulls but must not itself be null; e.g. startCol 2 with {10, null, 30}
		// sets columns 2 and 4.
		for (int i = 0; i < widths.length; i++) {
			if (widths[i] != null)
				sheet.setColumnView(startCol + i, widths[i].intValue());
		}
	}

	/**
	 * 输出一个标题单元格
	 */
	public static void writeHeader(WritableSheet sheet, int row, int col, String text) throws WriteException {
		// jxl's Label takes the column before the row, the reverse of this method's parameters.
		sheet.addCell(new Label(col, row, text, getFormat(sheet, FORMAT_HEADER)));
	}

	/**
	 * 在一行中从col开始输出多个标题单元格
	 */
	public static void writeHeader(WritableSheet sheet, int row, int col, String[] texts) throws WriteException {
		for (int i = 0; i < texts.length; i++)
			writeHeader(sheet, row, col + i, texts[i]);
	}

	/**
	 * 输出标题旁的数据单元格
	 */
	public static void writeHeaderData(WritableSheet sheet, int row, int col, String text) throws WriteException {
		// Null text is written as an empty string, so the styled cell is still created.
		sheet.addCell(new Label(col, row, text == null ? "" : text, getFormat(sheet, FORMAT_HEADER_DATA)));
	}

	/**
	 * 输出普通单元格
	 */
	public static void writeCell(WritableSheet sheet, int row, int col, String text) throws WriteException {
		sheet.addCell(new Label(col, row, text == null ? "" : text, getFormat(sheet, FORMAT_CELL)));
	}

	/**
	 * 执行查询，将结果的每一行从(startRow, startCol)开始逐行输出，每列一个单元格
	 * 
	 * @return 输出的数据行数
	 */
	public static int writeTable(WritableSheet sheet, int startRow, int startCol, Connection conn, String sql)
			throws SQLException, WriteException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ResultSet rs = ps.executeQuery();
			try {
				// The column count is read once; each result row fills that many cells from
				// startCol, one sheet row per result row.
				int cols = rs.getMetaData().getColumnCount();
				int rows = 0;
				while (rs.next()) {
					for (int i = 0; i < cols; i++)
						writeCell(sheet, startRow + rows, startCol + i, rs.getString(i + 1));
					rows++;
				}
				return rows;
			} finally {
				// Nested finally blocks close the result set and then the statement, even when a
				// cell write fails.
				rs.close();
			}
		} finally {
			ps.close();
		}
	}
}
