/*
 * Reads and edits an .xlsx workbook through Apache POI, addressing cells by sheet name, column
 * letter and 1-based row number. The workbook is loaded on first use from the inherited file, or
 * replaced by an empty one through create(), and every operation then works on that one cached
 * instance until saveFile writes it out. Sheets, rows and cells named by an operation are created
 * when absent, reads included. Type names such as DATE/DATA and DOUBLE decide how a value is
 * stored, which cell type is set and how a value is read back.
 */
package br.com.dorrenex.maker.api.office;

import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLSXExcelFile extends ExcelFile implements Serializable {
	
	private static final long serialVersionUID = 7067342803115656327L;
	/**
	 * Cached workbook shared by all operations; stays null until getWorkbook or create fills it,
	 * and saveFile does not reset it.
	 */
	private XSSFWorkbook workbook = null;
	
	/**
	 * Loads the inherited file once; later calls return the same instance, so edits accumulate.
	 * The cast requires an OOXML workbook, since WorkbookFactory returns a different class for the
	 * old binary format.
	 */
	protected XSSFWorkbook getWorkbook() throws IOException, InvalidFormatException {
		if (workbook == null) {
			workbook = (XSSFWorkbook) WorkbookFactory.create(file);
		}
		return workbook;
	}
	
	@Override
	public void setCellValue(String sheetName, String column, int row, Object value, String cellType) throws IOException, ParseException, InvalidFormatException {
		XSSFCell cell = getCell(sheetName, column, row);
		if (value == null) {
			cell.setCellValue("");
			cell.setCellType(CellType.BLANK);
			return;
		}
		if ("DATE".equalsIgnoreCase(cellType) || "DATA".equalsIgnoreCase(cellType)) {
			Date d = toDate(value);
			if (d == null) {
				cell.setCellValue("");
				return;
			} else {
				cell.setCellValue(d);
			}
		} else if ("DOUBLE".equalsIgnoreCase(cellType)) {
			cell.setCellValue(toDouble(value));
		} else {
			cell.setCellValue(toString(value));
		}
		setCellDataType(cell, cellType);
	}
	
	/**
	 * Dates map to NUMERIC because Excel keeps them as serial numbers with a date format; a null
	 * or empty type name changes nothing.
	 */
	private void setCellDataType(XSSFCell cell, String cellType) {
		// A text cell keeps its text: switching it to numeric alone would leave its string-table
		// index as the number.
		if (StrUtils.isNullOrEmpty(cellType) || cell.getCellTypeEnum() == CellType.STRING) {
			return;
		}
		if ("DATE".equalsIgnoreCase(cellType) || "DATA".equalsIgnoreCase(cellType)) {
			cell.setCellType(CellType.NUMERIC);
		} else if ("DOUBLE".equalsIgnoreCase(cellType)) {
			cell.setCellType(CellType.NUMERIC);
		} else {
			cell.setCellType(CellType.STRING);
		}
	}
	@Override
	public void formatCell(String sheetName, String column, int row, String backgroundColor, String fontColor, String cellType, String mask) throws IOException, ParseException, InvalidFormatException {
		// Restyles a copy of the cell's style, so other cells sharing the original style keep
		// their look. Empty arguments leave that aspect as it was.
		XSSFCell cell = getCell(sheetName, column, row);
		XSSFCellStyle cellOldStyle = cell.getCellStyle();
		XSSFCellStyle cellNewStyle = null;
		if (cellOldStyle == null) {
			cellNewStyle = getWorkbook().createCellStyle();
		} else {
			cellNewStyle = (XSSFCellStyle) cellOldStyle.clone();
		}
		if (mask != null && !"".equals(mask)) {
			CreationHelper createHelper = getWorkbook().getCreationHelper();
			// getFormat reuses the index of an existing format string or registers a new one.
			short format = createHelper.createDataFormat().getFormat(mask);
			cellNewStyle.setDataFormat(format);
		}
		if (fontColor != null && !"".equals(fontColor.trim())) {
			// A fresh font replaces the cell's font, so only its colour is set and other font
			// settings fall back to the defaults.
			XSSFFont font = getWorkbook().createFont();
			XSSFColor color = getColor(fontColor);
			font.setColor(color);
			cellNewStyle.setFont(font);
		}
		if (backgroundColor != null && !"".equals(backgroundColor.trim())) {
			XSSFColor color = getColor(backgroundColor);
			// Both fill colours are set, and the solid pattern is what makes the foreground colour
			// show.
			cellNewStyle.setFillBackgroundColor(color);
			cellNewStyle.setFillForegroundColor(color);
			cellNewStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		// The cell type is applied before the new style is attached.
		setCellDataType(cell, cellType);
		cell.setCellStyle(cellNewStyle);
	}
	/**
	 * Falls back to black when getColorHex gives null for the string.
	 */
	private XSSFColor getColor(String fontColor) {
		XSSFColor color = null;
		byte[] cor = getColorHex(fontColor);
		if (cor != null) {
			color = new XSSFColor();
			color.setRGB(cor);
		}
		if (color == null) {
			color = new XSSFColor();
			color.setRGB(new byte[] { 0, 0, 0 });
		}
		return color;
	}
	private XSSFCell getCell(String sheetName, String column, int row) throws InvalidFormatException, IOException {
		// Rows arrive 1-based and POI counts from 0: row 3 becomes index 2.
		row--;
		int col = toCellNum(column);
		XSSFSheet sheet = getWorkbook().getSheet(sheetName);
		if (sheet == null) {
			sheet = getWorkbook().createSheet(sheetName);
		}
		XSSFRow rowSheet = sheet.getRow(row);
		if (rowSheet == null) {
			rowSheet = sheet.createRow(row);
		}
		// The missing-cell policy creates a blank cell, so the rest of the method always has a
		// cell to work on.
		XSSFCell cell = rowSheet.getCell(col, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
		XSSFCellStyle cellStyle = cell.getCellStyle();
		CellStyle columnStyle = sheet.getColumnStyle(col);
		// A cell without a style receives a copy of its column's style. The field is read directly
		// here because getWorkbook has already filled it a few lines up.
		if (cellStyle == null) {
			XSSFCellStyle style = workbook.createCellStyle();
			style.cloneStyleFrom(columnStyle);
			cell.setCellStyle(style);
		}
		return cell;
	}
	@Override
	public void insertRows(String sheetName, int sourceRowNum, int lastRow, int targetRow) throws InvalidFormatException , IOException {
		sourceRowNum--;
		lastRow--;
		targetRow--;
		XSSFSheet sheet = getWorkbook().getSheet(sheetName);
		if (sheet == null) {
			sheet = getWorkbook().createSheet(sheetName);
		}
		// The policy carries values, styles, formulas, hyperlinks, row heights and merged regions
		// across with the copied rows.
		CellCopyPolicy cellCopyPolicy = new CellCopyPolicy();
		cellCopyPolicy.setCopyCellValue(true);
		cellCopyPolicy.setCopyCellStyle(true);
		cellCopyPolicy.setCopyCellFormula(true);
		cellCopyPolicy.setCopyHyperlink(true);
		cellCopyPolicy.setMergeHyperlink(true);
		cellCopyPolicy.setCopyRowHeight(true);
		cellCopyPolicy.setCondenseRows(true);
		cellCopyPolicy.setCopyMergedRegions(true);
		// Shifting has to come first, or the copied rows would overwrite whatever sits at the
		// target.
		sheet.shiftRows(targetRow, sheet.getLastRowNum(), (lastRow - sourceRowNum) + 1, true, true);
		sheet.copyRows(sourceRowNum, lastRow, targetRow, cellCopyPolicy);
	}
	@Override
	public void saveFile(String path) throws IOException, InvalidFormatException {
		// The workbook is read before the output is opened, as the path may be the file it came
		// from. A failure while evaluating formulas is printed and ignored, and the workbook is
		// still written.
		getWorkbook();
		FileOutputStream fileOut = new FileOutputStream(new File(path));
		try {
			// Evaluation stores each formula's result in the file, so readers see values without
			// recalculating.
			XSSFFormulaEvaluator.evaluateAllFormulaCells(getWorkbook());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			getWorkbook().write(fileOut);
		} finally {
			fileOut.close();
		}
	}
	@Override
	public void create() {
		// Drops any loaded or edited workbook; getWorkbook will not reload the file afterwards
		// because the field is no longer null.
		workbook = new XSSFWorkbook();
	}
	@Override
	public void cellAlign(String sheetName, String column, int row, int halign, int valign, int rotation) throws InvalidFormatException, IOException {
		XSSFCell cell = getCell(sheetName, column, row);
		XSSFCellStyle cellOldStyle = cell.getCellStyle();
		XSSFCellStyle cellNewStyle = null;
		// Values outside 1 to 4 in either switch leave that alignment unchanged.
		if (cellOldStyle == null) {
			int col = toCellNum(column);
			XSSFSheet sheet = getWorkbook().getSheet(sheetName);
			CellStyle columnStyle = sheet.getColumnStyle(col);
			cellNewStyle = getWorkbook().createCellStyle();
			cellNewStyle.cloneStyleFrom(columnStyle);
		} else {
			cellNewStyle = (XSSFCellStyle) cellOldStyle.clone();
		}
		// 1 = left, 2 = center, 3 = right, 4 = justify
		switch (halign) {
			case 4:
				cellNewStyle.setAlignment(HorizontalAlignment.JUSTIFY);
				break;
			case 2:
				cellNewStyle.setAlignment(HorizontalAlignment.CENTER);
				break;
			case 1:
				cellNewStyle.setAlignment(HorizontalAlignment.LEFT);
				break;
			case 3:
				cellNewStyle.setAlignment(HorizontalAlignment.RIGHT);
				break;
		}
		// 1 = top, 2 = center, 3 = bottom, 4 = justify
		switch (valign) {
			case 4:
				cellNewStyle.setVerticalAlignment(VerticalAlignment.JUSTIFY);
				break;
			case 2:
				cellNewStyle.setVerticalAlignment(VerticalAlignment.CENTER);
				break;
			case 3:
				cellNewStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
				break;
			case 1:
				cellNewStyle.setVerticalAlignment(VerticalAlignment.TOP);
				break;
		}
		// A rotation outside -90 to 90 degrees is ignored: 45 is applied, 120 leaves the old
		// rotation.
		if (rotation >= -90 && rotation <= 90) {
			cellNewStyle.setRotation((short) rotation);
		}
		cell.setCellStyle(cellNewStyle);
	}
	@Override
	public Object getCellValue(String sheetName, String column, int row, String cellType) throws Exception {
		XSSFCell cell = getCell(sheetName, column, row);
		if (cell == null) {
			return null;
		}
		if (!StrUtils.isNullOrEmpty(cellType)) {
			if ("DATA".equalsIgnoreCase(cellType) || "DATE".equalsIgnoreCase(cellType)) {
				return cell.getDateCellValue();
			} else if ("TEXTO".equalsIgnoreCase(cellType) || "TEXT".equalsIgnoreCase(cellType)) {
				return cell.getStringCellValue();
			} else if ("DOUBLE".equalsIgnoreCase(cellType) || "NUMERIC".equalsIgnoreCase(cellType)) {
				return cell.getNumericCellValue();
			} else if ("RTM".equalsIgnoreCase(cellType)) {
				return cell.getRichStringCellValue();
			}
		}
		switch(cell.getCellTypeEnum()) {
			case BLANK:
			case _NONE:
				return null;
			case BOOLEAN:
				return cell.getBooleanCellValue();
			// An error cell gives its error code.
			case ERROR:
				return cell.getErrorCellValue();
			case FORMULA:
				// A formula cell returns its formula text, not the computed result.
				return cell.getCellFormula();
			case NUMERIC:
				return cell.getNumericCellValue();
			case STRING:
				return cell.getStringCellValue();
		}
		return cell.getStringCellValue();
	}
}
