/*
 * Reads, writes and styles cells of an .xlsx workbook through Apache POI, as the XLSX form of
 * ExcelFile. The workbook is loaded on first use from the inherited file, or started empty by
 * create(), and is then kept in memory so that edits build up until saveFile writes them out.
 * Every cell method goes through getCell, which takes a column in letters and a 1-based row and
 * creates the sheet, row or cell if it is missing. The styling methods change a clone of the
 * cell's style and then assign that clone back to the cell.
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
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@SuppressWarnings("resource")
public class XLSXExcelFile extends ExcelFile implements Serializable {

	private static final long serialVersionUID = 7067342803115656327L;

	/**
	 * Null until getWorkbook or create runs; after that, every call works on this one instance.
	 */
	private XSSFWorkbook workbook = null;

	/**
	 * Recupera o workbook
	 */
	protected XSSFWorkbook getWorkbook() throws IOException, InvalidFormatException {
		// The cast needs the file to open as an XSSF workbook: a file that WorkbookFactory opens
		// as another workbook type fails here with ClassCastException.
		if (this.workbook == null)
			this.workbook = (XSSFWorkbook) WorkbookFactory.create(file);
		return this.workbook;
	}

	/**
	 * Define o valor da celula do arquivo do EXCEl
	 */
	@Override
	public void setCellValue(String sheetName, String col, int rowNum, Object value, String dataType) throws IOException, ParseException, InvalidFormatException {
		XSSFCell cell = this.getCell(sheetName, col, rowNum);
		// A null value clears the text and marks the cell blank, whatever dataType says.
		if (value == null) {
			cell.setCellValue("");
			cell.setCellType(Cell.CELL_TYPE_BLANK);
		} else {
			if ("DATE".equalsIgnoreCase(dataType) || "DATA".equalsIgnoreCase(dataType)) {
				Date dateValue = toDate(value);
				// When toDate gives null, the cell gets empty text and the method returns before
				// setCellDataType, so the cell's type is left as it is.
				if (dateValue == null) {
					cell.setCellValue("");
					return;
				} else {
					cell.setCellValue(dateValue);
				}
			} else if ("DOUBLE".equalsIgnoreCase(dataType)) {
				cell.setCellValue(toDouble(value));
			} else {
				// Any other or empty dataType stores the value as text.
				cell.setCellValue(toString(value));
			}
			this.setCellDataType(cell, dataType);
		}
	}

	/**
	 * DATE, DATA and DOUBLE map to numeric and any other non-empty name to string. A null or empty
	 * name changes nothing.
	 */
	private void setCellDataType(XSSFCell cell, String dataType) {
		// A text cell keeps its text: switching it to numeric alone would leave its string-table
		// index as the number.
		if (StrUtils.isNullOrEmpty(dataType) || cell.getCellType() == Cell.CELL_TYPE_STRING)
			return;
		if ("DATE".equalsIgnoreCase(dataType) || "DATA".equalsIgnoreCase(dataType)) {
			cell.setCellType(Cell.CELL_TYPE_NUMERIC);
		} else if ("DOUBLE".equalsIgnoreCase(dataType)) {
			cell.setCellType(Cell.CELL_TYPE_NUMERIC);
		} else {
			cell.setCellType(Cell.CELL_TYPE_STRING);
		}
	}

	/**
	 * Formata Célula do Excel
	 */
	@Override
	public void formatCell(String sheetName, String col, int rowNum, String bgColor, String fontColor, String dataType, String formatMask) throws IOException, ParseException, InvalidFormatException {
		XSSFCell cell = this.getCell(sheetName, col, rowNum);
		XSSFCellStyle cellStyle = cell.getCellStyle();
		if (cellStyle == null) {
			cellStyle = this.getWorkbook().createCellStyle();
		} else {
			cellStyle = (XSSFCellStyle) cellStyle.clone();
		}

		// getFormat returns the index of a mask that the workbook already has, or adds the mask
		// and returns its new index.
		if (formatMask != null && !"".equals(formatMask)) {
			CreationHelper createHelper = this.getWorkbook().getCreationHelper();
			short formatIndex = createHelper.createDataFormat().getFormat(formatMask);
			cellStyle.setDataFormat(formatIndex);
		}

		if (fontColor != null && !"".equals(fontColor.trim())) {
			// A fresh font is made on each call and only its color is set, so the style's earlier
			// font settings are replaced by the defaults.
			XSSFFont font = this.getWorkbook().createFont();
			font.setColor(getColor(fontColor));
			cellStyle.setFont(font);
		}

		if (bgColor != null && !"".equals(bgColor.trim())) {
			XSSFColor backgroundColor = getColor(bgColor);
			// Both fill colors get the same value, and the solid pattern shows the foreground one.
			cellStyle.setFillBackgroundColor(backgroundColor);
			cellStyle.setFillForegroundColor(backgroundColor);
			cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		}

		// The type is applied before the style, so a text cell still keeps its text here.
		this.setCellDataType(cell, dataType);
		cell.setCellStyle(cellStyle);
	}

	private XSSFColor getColor(String color) {
		XSSFColor result = null;

		byte[] cHex = this.getColorHex(color);
		if (cHex != null)
			result = new XSSFColor(cHex);

		// An unreadable color falls back to three zero RGB bytes, which is black.
		if (result == null)
			result = new XSSFColor(new byte[3]);

		return result;
	}

	private XSSFCell getCell(String sheetName, String col, int rowNum) throws InvalidFormatException, IOException {
		// Callers pass 1-based rows and POI counts from 0, so row 1 becomes index 0.
		rowNum--;
		int colNum = toCellNum(col);

		XSSFSheet sheet = this.getWorkbook().getSheet(sheetName);
		if (sheet == null)
			sheet = this.getWorkbook().createSheet(sheetName);

		XSSFRow row = sheet.getRow(rowNum);

		if (row == null)
			row = sheet.createRow(rowNum);

		// CREATE_NULL_AS_BLANK gives a new blank cell in place of null, so later calls never get a
		// null cell.
		XSSFCell cell = row.getCell(colNum, Row.CREATE_NULL_AS_BLANK);

		XSSFCellStyle cellStyle = cell.getCellStyle();
		CellStyle colStyle = sheet.getColumnStyle(colNum);
		if (cellStyle == null) {
			// This uses the field directly, which the getWorkbook call above has already filled. A
			// new cell takes its column's default style.
			cellStyle = this.workbook.createCellStyle();
			cellStyle.cloneStyleFrom(colStyle);
			cell.setCellStyle(cellStyle);
		}
		return cell;
	}

	/**
	 * Save file
	 */
	@Override
	public void saveFile(String fileName) throws IOException, InvalidFormatException {
		// The workbook is read before the output is opened, as the name may be the file it came from.
		this.getWorkbook();
		FileOutputStream outFile = new FileOutputStream(new File(fileName));
		try {
			// An evaluation failure is only printed, so the save still goes ahead and keeps
			// whatever formula results were stored before.
			XSSFFormulaEvaluator.evaluateAllFormulaCells(this.getWorkbook());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			this.getWorkbook().write(outFile);
		} finally {
			// The stream is closed even when writing fails.
			outFile.close();
		}
	}

	/**
	 * Create a new Workbook
	 */
	@Override
	public void create() {
		// Replaces any loaded workbook, and its unsaved edits are lost.
		this.workbook = new XSSFWorkbook();
	}

	/**
	 * Alinha o conteudo de uma celula
	 */
	@Override
	public void cellAlign(String sheetName, String col, int line, int hAlign, int vAlign, int rotation) throws InvalidFormatException, IOException {
		XSSFCell cell = this.getCell(sheetName, col, line);
		XSSFCellStyle cellStyle = cell.getCellStyle();

		if (cellStyle == null) {
			int colNum = toCellNum(col);

			XSSFSheet sheet = this.getWorkbook().getSheet(sheetName);
			cellStyle = this.getWorkbook().createCellStyle();

			cellStyle.cloneStyleFrom(sheet.getColumnStyle(colNum));
		} else {
			cellStyle = (XSSFCellStyle) cellStyle.clone();
		}

		// Codes 1 to 4 mean left, center, right and justify. Any other code keeps the current
		// alignment.
		switch (hAlign) {
		case 1:
			cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
			break;
		case 2:
			cellStyle.setAlignment(CellStyle.ALIGN_CENTER);
			break;
		case 3:
			cellStyle.setAlignment(CellStyle.ALIGN_RIGHT);
			break;
		case 4:
			cellStyle.setAlignment(CellStyle.ALIGN_JUSTIFY);
			break;
		default:
			break;
		}

		// Uses the same codes, for top, center, bottom and justify.
		switch (vAlign) {
		case 1:
			cellStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			break;
		case 2:
			cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
			break;
		case 3:
			cellStyle.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
			break;
		case 4:
			cellStyle.setVerticalAlignment(CellStyle.VERTICAL_JUSTIFY);
			break;
		default:
			break;
		}

		// A rotation outside -90 to 90 is ignored, so the style keeps its current angle.
		if (rotation >= -90 && rotation <= 90)
			cellStyle.setRotation((short) rotation);

		cell.setCellStyle(cellStyle);
	}

	@Override
	public Object getCellValue(String sheetName, String col, int rowNum, String type) throws Exception {
		XSSFCell cell = this.getCell(sheetName, col, rowNum);

		// A named type picks the POI getter directly, with RTM giving rich text. POI throws if the
		// cell holds a kind that does not fit that getter.
		if (!StrUtils.isNullOrEmpty(type)) {
			if ("DATA".equalsIgnoreCase(type) || "DATE".equalsIgnoreCase(type))
				return cell.getDateCellValue();
			else if ("TEXTO".equalsIgnoreCase(type) || "TEXT".equalsIgnoreCase(type))
				return cell.getStringCellValue();
			else if ("DOUBLE".equalsIgnoreCase(type) || "NUMERIC".equalsIgnoreCase(type))
				return cell.getNumericCellValue();
			else if ("RTM".equalsIgnoreCase(type))
				return cell.getRichStringCellValue();
		}
		// With no type given, the result follows the cell's stored type.
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_STRING:
			return cell.getStringCellValue();
		case Cell.CELL_TYPE_BOOLEAN:
			return cell.getBooleanCellValue();
		case Cell.CELL_TYPE_NUMERIC:
			return cell.getNumericCellValue();
		// Formula cells return the formula text, not a computed value; error cells their error code.
		case Cell.CELL_TYPE_FORMULA:
			return cell.getCellFormula();
		case Cell.CELL_TYPE_ERROR:
			return cell.getErrorCellValue();
		case Cell.CELL_TYPE_BLANK:
			return null;
		}
		return null;
	}

}
