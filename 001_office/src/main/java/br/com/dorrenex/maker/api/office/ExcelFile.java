/*
 * Base for the spreadsheet back ends: subclasses supply the workbook operations, while this class
 * holds the input stream that openFile opens and shared converters for values, column names and
 * colours. A caller either calls openFile, whose stream a subclass reads later, or create for a
 * new workbook, then reads or writes cells and saves. closeFile only closes that stream. Columns
 * are given as a 1-based number or as one or two letters.
 */
package br.com.dorrenex.maker.api.office;

import br.com.dorrenex.api.utils.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Color;

public abstract class ExcelFile {

	private static String colChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Set by openFile and left null after create; XLSExcelFile reads its workbook from it on first
	 * use.
	 */
	protected FileInputStream file = null;

	public ExcelFile() {
	}
	
	public void openFile(String fileName) throws IOException {
		this.file = new FileInputStream(new File(fileName));
	}
	
	public abstract void create();

	public void closeFile() throws IOException {
		if (file != null) {
			file.close();
		}
	}

	public abstract void setCellValue(String sheetName, String column, int row,	Object value, String tipo) throws Exception;
	public abstract void formatCell(String sheetName, String column, int row, String fillColor, String fontColor, String dataType, String format) throws IOException, ParseException, InvalidFormatException;
	public abstract void cellAlign(String sheetName, String column, int row, int horizontal, int vertical, int rotation) throws Exception;
	public abstract void saveFile(String fileName) throws Exception;
	public abstract Object getCellValue(String sheetName, String column, int row, String tipo) throws Exception;
	public abstract void insertRows(String sheetName, int sourceRowNum, int lastRow, int targetRow) throws Exception;
	
	protected String toString(Object value) {
		return String.valueOf(value);
	}

	protected double toDouble(Object value) {
		// Null becomes 0.0. Other non-numbers must parse as a double, so "12.5" gives 12.5 and
		// "abc" throws NumberFormatException.
		if (value == null) {
			return 0.0d;
		} 
		
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} 
		
		return Double.parseDouble(String.valueOf(value));
	}

	protected Date toDate(Object value) throws ParseException {
		return DateUtils.getDate(value);
	}

	/**
	 * Converte a coluna (numero partindo em 1 ou letras "A".."ZZ") para o indice partindo em 0.
	 */
	public static int toCellNum(String colName) {
		int num = 0;
		try {
			// A numeric name is 1-based, so "3" gives index 2; a name with letters falls into the
			// catch.
			num = Integer.parseInt(colName)-1;
		} catch (NumberFormatException e) {
			if (colName.length() == 2) {
				char primeiro = colName.charAt(0);
				char segundo = colName.charAt(1);
				int numPrimeiro = colChars.indexOf(primeiro);
				int numSegundo = colChars.indexOf(segundo);
				// Two letters count 26 columns for each value of the first letter, past the 26
				// single letters: "AB" gives 26 * (0 + 1) + 1 = 27, and "ZZ" gives 701.
				num = colChars.length() * (numPrimeiro + 1) + numSegundo;
			} else {
				// A single letter is its position in colChars, so "C" gives 2; only the first
				// character is read.
				num = colChars.indexOf(colName.charAt(0));
			}
		}
		return num;
	}

	protected Color getColorNamed(String color) {
		Color result;
		try {
			// Reads a public static field of Color by the given name through reflection; any
			// failure, including an unknown name, gives null.
			result = (Color)Color.class.getField(color).get(null);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	protected byte[] getColorHex(String hexColor) {
		hexColor = hexColor.replace("#", "");
		// Black and white come back as four bytes led by 0xFF, every other colour as three, so
		// callers take the last three bytes.
		if ("000000".equals(hexColor)) {
			return new byte[] {(byte) 0xFF, (byte) 0, (byte) 0, (byte) 0};
		} else if ("FFFFFF".equalsIgnoreCase(hexColor)) {
			return new byte[] {(byte) 0xFF, (byte) 255, (byte) 255, (byte) 255};
		} else {
			try {
				// Each pair is decoded as hex and narrowed to a byte, so "FF8000" gives red -1,
				// green -128, blue 0; a too-short or non-hex string returns null.
				byte red = Integer.decode("#"+hexColor.substring(0, 2)).byteValue();
				byte green = Integer.decode("#"+hexColor.substring(2, 4)).byteValue();
				byte blue = Integer.decode("#"+hexColor.substring(4, 6)).byteValue();
				return new byte[] {red, green, blue};
			} catch (Exception e) {
				return null;
			}
		}
	}

}
