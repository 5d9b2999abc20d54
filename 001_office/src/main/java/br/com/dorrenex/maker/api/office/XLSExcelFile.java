/*
 * Spreadsheet back end for the binary format, built on Apache POI's HSSF classes. The workbook
 * comes either from create or, on first use, from the stream that openFile opened, and every later
 * call reaches it through getWorkbook. Each cell operation finds the cell with getCell, which
 * makes a missing sheet or row, and then creates the cell itself if it is absent. saveFile
 * evaluates formulas and writes the whole workbook; inserting rows is refused for this format.
 */
package br.com.dorrenex.maker.api.office;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellUtil;

public class XLSExcelFile extends ExcelFile implements Serializable {

	private static final long serialVersionUID = 7067342803115656327L;
	private HSSFWorkbook workbook = null;

	protected HSSFWorkbook getWorkbook() throws IOException,
			InvalidFormatException {
		// Reads the workbook from the inherited stream on the first call and keeps it; after
		// create the field is already set, so the stream is not read.
		if (this.workbook == null) {
			this.workbook = (HSSFWorkbook) WorkbookFactory.create(this.file);
		}
		return this.workbook;
	}

	@Override
	public void setCellValue(String sheetName, String column, int row,
			Object value, String tipo) throws IOException, ParseException,
			InvalidFormatException {
		HSSFCell cell = getCell(sheetName, column, row);
		if (cell == null) {
			// getCell has already made the sheet and row, so only the cell can be missing here;
			// row is 1-based while POI rows start at 0.
			cell = getWorkbook().getSheet(sheetName).getRow(row - 1).createCell(toCellNum(column));
		}

		// Null empties the cell; a date value that toDate turns into null becomes an empty string
		// instead.
		if (value == null) {
			cell.setCellValue("");
			cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
		} else if ("DATE".equalsIgnoreCase(tipo) || "DATA".equalsIgnoreCase(tipo)) {
			Date date = toDate(value);
			if (date == null) {
				cell.setCellValue("");
			} else {
				cell.setCellValue(date);
			}
		} else if ("DOUBLE".equalsIgnoreCase(tipo)) {
			cell.setCellValue(toDouble(value));
		} else {
			// Any type other than date or double is stored as text through String.valueOf, so a
			// number passed as TEXT is not numeric in the sheet.
			cell.setCellValue(toString(value));
		}

	}

	@Override
	public void formatCell(String sheetName, String column, int row,
			String fillColor, String fontColor, String dataType, String format)
			throws IOException, ParseException, InvalidFormatException {
		HSSFCell cell = getCell(sheetName, column, row);
		if (cell == null) {
			cell = getWorkbook().getSheet(sheetName).getRow(row - 1).createCell(toCellNum(column));
		}

		// Works on a copy, so the other cells that share the cell's style keep theirs.
		HSSFCellStyle style = getWorkbook().createCellStyle();
		style.cloneStyleFrom(cell.getCellStyle());

		if (format != null && !"".equals(format)) {
			style.setDataFormat(getWorkbook().createDataFormat().getFormat(
					format));
		}

		if (fontColor != null && !"".equals(fontColor.trim())) {
			// A fresh font is made on each call with only its colour set, and it replaces the font
			// the copied style had.
			HSSFFont fonte = getWorkbook().createFont();
			fonte.setColor(getColor(fontColor));
			style.setFont(fonte);
		}
		if (fillColor != null && !"".equals(fillColor.trim())) {
			// One palette index serves as both background and foreground, with a solid pattern.
			short index = getColor(fillColor);
			style.setFillBackgroundColor(index);
			style.setFillForegroundColor(index);
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		cell.setCellStyle(style);

	}

	/**
	 * The palette's nearest colour to the hex; black and white come as four bytes, of which the
	 * last three are the colour. An unreadable hex gives black.
	 */
	private short getColor(String colorName) throws IOException, InvalidFormatException {
		byte[] rgb = getColorHex(colorName);
		if (rgb == null) {
			rgb = new byte[] { 0, 0, 0 };
		}
		// Offset 1 for the four-byte black and white arrays, 0 for three bytes.
		int i = rgb.length - 3;
		return getWorkbook().getCustomPalette().findSimilarColor(rgb[i], rgb[i + 1], rgb[i + 2]).getIndex();
	}

	/**
	 * Returns null for a missing cell but creates a missing sheet and row on the way, so even a
	 * read adds them to the workbook.
	 */
	private HSSFCell getCell(String sheetName, String column, int row)
			throws InvalidFormatException, IOException {
		int cellNum = toCellNum(column);
		HSSFSheet sheet = getWorkbook().getSheet(sheetName);
		if (sheet == null) {
			sheet = getWorkbook().createSheet(sheetName);
		}
		HSSFRow rowObj = sheet.getRow(row - 1);
		if (rowObj == null) {
			rowObj = sheet.createRow(row - 1);
		}
		HSSFCell cell = rowObj.getCell(cellNum);
		return cell;
	}

	@Override
	public void saveFile(String fileName) throws IOException,
			InvalidFormatException {
		// The workbook is read before the output is opened, as the name may be the file it came
		// from. A formula that fails to evaluate is only printed; the file is still written.
		getWorkbook();
		FileOutputStream out = new FileOutputStream(new File(fileName));
		try {
			// avalia todas as f\u00f3rmulas
			HSSFFormulaEvaluator.evaluateAllFormulaCells(getWorkbook());
		} catch (Exception e) {
			// n\u00e3o faz nada, \u00e9 s\u00f3 para avisar que deu erro
			e.printStackTrace();
		}
		try {
			getWorkbook().write(out);
		} finally {
			out.close();
		}
	}

	@Override
	public void create() {
		this.workbook = new HSSFWorkbook();
	}

	/**
	 * Codes 1 to 4 and rotations of -90 to 90 change the cell; other values keep what it had.
	 * CellUtil reuses a matching style, since this format holds at most 4000 of them.
	 */
	@Override
	public void cellAlign(String sheetName, String column, int row, int h, int v, int rotation) throws Exception {
		HSSFCell cell = getCell(sheetName, column, row);
		if (cell == null) {
			cell = getWorkbook().getSheet(sheetName).getRow(row - 1).createCell(toCellNum(column));
		}
		Map<String, Object> properties = new HashMap<String, Object>();
		// 1 = left, 2 = center, 3 = right, 4 = justify
		HorizontalAlignment[] horizontais = { HorizontalAlignment.LEFT, HorizontalAlignment.CENTER, HorizontalAlignment.RIGHT, HorizontalAlignment.JUSTIFY };
		if (h >= 1 && h <= 4) {
			properties.put(CellUtil.ALIGNMENT, horizontais[h - 1]);
		}
		// 1 = top, 2 = center, 3 = bottom, 4 = justify
		VerticalAlignment[] verticais = { VerticalAlignment.TOP, VerticalAlignment.CENTER, VerticalAlignment.BOTTOM, VerticalAlignment.JUSTIFY };
		if (v >= 1 && v <= 4) {
			properties.put(CellUtil.VERTICAL_ALIGNMENT, verticais[v - 1]);
		}
		if (rotation >= -90 && rotation <= 90) {
			properties.put(CellUtil.ROTATION, (short) rotation);
		}
		CellUtil.setCellStyleProperties(cell, properties);
	}

	@Override
	public Object getCellValue(String sheetName, String column, int row, String tipo) throws Exception {
		HSSFCell cell = getCell(sheetName, column, row);
		if (cell == null) {
			return null;
		} else {
			// A named type forces the matching getter whatever the cell holds, and "RTM" returns
			// the rich text object. An empty or unknown type falls through to the cell's own type.
			if (!StrUtils.isNullOrEmpty(tipo)) {
				if ("DATA".equalsIgnoreCase(tipo) || "DATE".equalsIgnoreCase(tipo)) {
					return cell.getDateCellValue();
				} else if ("TEXTO".equalsIgnoreCase(tipo) || "TEXT".equalsIgnoreCase(tipo)) {
					return cell.getStringCellValue();
				} else if ("DOUBLE".equalsIgnoreCase(tipo) || "NUMERIC".equalsIgnoreCase(tipo)) {
					return cell.getNumericCellValue();
				} else if ("RTM".equalsIgnoreCase(tipo)) {
					return cell.getRichStringCellValue();
				}
			}
			
			switch (cell.getCellTypeEnum()) {
			case BLANK:
				return null;
			case BOOLEAN:
				return cell.getBooleanCellValue();
			case _NONE:
				return null;
			case STRING:
				return cell.getStringCellValue();
			case NUMERIC: 
				return cell.getNumericCellValue();
			case ERROR:
				return cell.getErrorCellValue();
			// A formula cell returns its formula text, not its computed value.
			case FORMULA:
				return cell.getCellFormula();
			default:
				return cell.getStringCellValue();
			}
		}
	}

	@Override
	public void insertRows(String sheetName, int sourceRowNum, int lastRow, int targetRow) throws Exception {
		// Always throws for this format.
		throw new L2Exception("N\u00e3o suportado para XLS.");
		
	}
}
