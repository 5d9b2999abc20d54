/*
 * Drives each MakerProxy job on fresh XLS and XLSX workbooks and checks the result two ways:
 * through MakerProxy after reopening the saved file, and straight through POI for styles and
 * stored cell types. The helpers chain: save writes the workbook to the temporary folder under a
 * name carrying -L2Maker and closes it, reopen opens that file again through MakerProxy, and saved
 * loads it with WorkbookFactory. Every save in one test reuses the same path, so each one
 * overwrites the last. Cells whose values are checked lie in rows 1 to 5, or where (row + column
 * index) % 21 falls outside 1..5, except in the watermark test.
 */
package br.com.dorrenex.maker.api.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.dorrenex.api.utils.L2Exception;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs through MakerProxy, in trial mode (the licence stand-in always refuses), in both formats. */
public class MakerProxyTest {

	/**
	 * Each format-dependent test runs once per entry; the name serves as openFile's argument and,
	 * lowercased, as the saved file's extension.
	 */
	private static final String[] FORMATS = { "XLS", "XLSX" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Closes the workbook after saving, so the caller must not use excel again afterwards.
	 */
	private File save(Object excel, String format) throws Exception {
		File saved = new File(folder.getRoot(), "t-L2Maker." + format.toLowerCase());
		MakerProxy.saveFile(excel, saved.getPath());
		MakerProxy.closeFile(excel);
		return saved;
	}

	private Object reopen(Object excel, String format) throws Exception {
		return MakerProxy.openFile(save(excel, format).getPath());
	}

	/**
	 * Reads the saved file with plain POI so tests can inspect styles and stored cell types
	 * directly.
	 */
	private Workbook saved(Object excel, String format) throws Exception {
		return WorkbookFactory.create(save(excel, format));
	}

	/**
	 * Normalises a colour to six hex digits: an HSSF colour from its RGB triplet, an XSSF colour
	 * from its ARGB hex with the two alpha digits dropped, so FF0000FF gives 0000FF.
	 */
	private static String hex(Object color) {
		if (color instanceof HSSFColor) {
			short[] t = ((HSSFColor) color).getTriplet();
			return String.format("%02X%02X%02X", t[0], t[1], t[2]);
		}
		return ((XSSFColor) color).getARGBHex().substring(2);
	}

	/**
	 * The font is reached through the style's font index; HSSF needs the workbook to resolve its
	 * colour palette, while XSSF keeps the colour on the font.
	 */
	private static Object fontColor(Workbook wb, CellStyle style) {
		Object font = wb.getFontAt(style.getFontIndex());
		return font instanceof HSSFFont ? ((HSSFFont) font).getHSSFColor((HSSFWorkbook) wb) : ((XSSFFont) font).getXSSFColor();
	}

	@Test
	public void openFilePicksTheFormatByName() throws Exception {
		assertTrue(MakerProxy.openFile("XLS") instanceof XLSExcelFile);
		assertTrue(MakerProxy.openFile("XLSX") instanceof XLSXExcelFile);
		// An empty name falls to XLSX.
		assertTrue(MakerProxy.openFile("") instanceof XLSXExcelFile);
		for (String format : FORMATS) {
			Object excel = MakerProxy.openFile(format);
			MakerProxy.setCellValue(excel, "Plan1", "A", 1, "x", "TEXT");
			Object opened = reopen(excel, format);
			// Opening by path picks the class from the saved file, so the .xls file reopens as
			// XLSExcelFile and the .xlsx one as XLSXExcelFile.
			assertEquals("XLS".equals(format), opened instanceof XLSExcelFile);
			assertEquals("x", MakerProxy.getCellValue(opened, "Plan1", "A", 1, null));
		}
	}

	@Test
	public void setCellValueWritesEachTypeAndNullClears() throws Exception {
		Date day = new Date(1765929600000L);
		for (String format : FORMATS) {
			Object excel = MakerProxy.openFile(format);
			// The value is converted to the given type: the integer 12 under TEXT is stored as the
			// string 12, and the string 7.5 under DOUBLE as the number 7.5.
			MakerProxy.setCellValue(excel, "Plan1", "A", 1, 12, "TEXT");
			MakerProxy.setCellValue(excel, "Plan1", "B", 1, "7.5", "DOUBLE");
			MakerProxy.setCellValue(excel, "Plan1", "C", 1, day, "DATA");
			MakerProxy.setCellValue(excel, "Plan1", "D", 1, "x", "TEXT");
			// Writing null over D1 leaves a blank cell, not an empty string.
			MakerProxy.setCellValue(excel, "Plan1", "D", 1, null, "TEXT");
			Workbook wb = saved(excel, format);
			assertEquals("12", wb.getSheet("Plan1").getRow(0).getCell(0).getStringCellValue());
			assertEquals(7.5, wb.getSheet("Plan1").getRow(0).getCell(1).getNumericCellValue(), 0);
			assertEquals(day, wb.getSheet("Plan1").getRow(0).getCell(2).getDateCellValue());
			assertEquals(CellType.BLANK, wb.getSheet("Plan1").getRow(0).getCell(3).getCellTypeEnum());
		}
	}

	@Test
	public void getCellValueForcesTheTypeOrReadsTheStoredOne() throws Exception {
		for (String format : FORMATS) {
			Object excel = MakerProxy.openFile(format);
			MakerProxy.setCellValue(excel, "Plan1", "A", 1, "01/02/2026", "DATE");
			MakerProxy.setCellValue(excel, "Plan1", "B", 1, "abc", "TEXT");
			MakerProxy.setCellValue(excel, "Plan1", "C", 1, null, "TEXT");
			Object opened = reopen(excel, format);
			// The last argument forces how the cell is read: DATA turns the stored date back into
			// a Date, NUMERIC gives its stored number as a Double, RTM gives a RichTextString, and
			// TEXTO or null give the plain text.
			assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("01/02/2026"), MakerProxy.getCellValue(opened, "Plan1", "A", 1, "DATA"));
			assertTrue(MakerProxy.getCellValue(opened, "Plan1", "A", 1, "NUMERIC") instanceof Double);
			assertEquals("abc", MakerProxy.getCellValue(opened, "Plan1", "B", 1, "TEXTO"));
			assertEquals("abc", MakerProxy.getCellValue(opened, "Plan1", "B", 1, null));
			assertEquals("abc", ((RichTextString) MakerProxy.getCellValue(opened, "Plan1", "B", 1, "RTM")).getString());
			// A cell cleared with null reads as null even when an empty type is passed.
			assertNull(MakerProxy.getCellValue(opened, "Plan1", "C", 1, ""));
			// An error cell, which only a file brings, gives its error code.
			Workbook wb = saved(opened, format);
			// The changed workbook is written to a separate error file, leaving the t-L2Maker file
			// as MakerProxy saved it; getCellValue then returns the DIV0 code as stored.
			wb.getSheet("Plan1").getRow(0).createCell(3).setCellErrorValue(FormulaError.DIV0.getCode());
			File withError = new File(folder.getRoot(), "error." + format.toLowerCase());
			try (FileOutputStream out = new FileOutputStream(withError)) {
				wb.write(out);
			}
			assertEquals(FormulaError.DIV0.getCode(), MakerProxy.getCellValue(MakerProxy.openFile(withError.getPath()), "Plan1", "D", 1, null));
		}
	}

	@Test
	public void setCellFormatChangesOnlyThatCell() throws Exception {
		for (String format : FORMATS) {
			Object excel = MakerProxy.openFile(format);
			MakerProxy.setCellValue(excel, "Plan1", "A", 1, 1, "DOUBLE");
			// After the row come the fill colour, font colour, type and number format, colours as
			// RGB hex; B1 has no value yet, yet the saved sheet has a B1 cell carrying this style.
			MakerProxy.setCellFormat(excel, "Plan1", "B", 1, "FF0000", "0000FF", "DOUBLE", "0.00");
			// An unreadable font colour does not throw; the cell keeps a black font, checked as
			// 000000 below.
			MakerProxy.setCellFormat(excel, "Plan1", "C", 1, null, "not hex", null, null);
			// A text cell keeps its text.
			MakerProxy.setCellValue(excel, "Plan1", "D", 1, "123", "TEXT");
			// The DOUBLE type and 0.00 format reach the style only; the stored string 123 is not
			// turned into a number.
			MakerProxy.setCellFormat(excel, "Plan1", "D", 1, null, null, "DOUBLE", "0.00");
			Workbook wb = saved(excel, format);
			CellStyle b1 = wb.getSheet("Plan1").getRow(0).getCell(1).getCellStyle();
			assertEquals("FF0000", hex(b1.getFillForegroundColorColor()));
			assertEquals("0000FF", hex(fontColor(wb, b1)));
			assertEquals("0.00", b1.getDataFormatString());
			assertEquals("000000", hex(fontColor(wb, wb.getSheet("Plan1").getRow(0).getCell(2).getCellStyle())));
			// A1 got a value but no format, so it keeps General and no fill pattern, which shows
			// B1's new style was not shared with it.
			CellStyle a1 = wb.getSheet("Plan1").getRow(0).getCell(0).getCellStyle();
			assertEquals("General", a1.getDataFormatString());
			assertEquals(0, a1.getFillPattern());
			assertEquals("123", wb.getSheet("Plan1").getRow(0).getCell(3).getStringCellValue());
		}
	}

	@Test
	public void setCellAlignmentTakesNamesAndCodes() throws Exception {
		for (String format : FORMATS) {
			Object excel = MakerProxy.openFile(format);
			// Alignment takes horizontal and vertical words or codes plus a rotation in degrees;
			// the expected arrays below give the mapping, for example DIREITA to RIGHT and TOPO to
			// TOP.
			MakerProxy.setCellAlignment(excel, "Plan1", "A", 1, "DIREITA", "TOPO", 45);
			MakerProxy.setCellAlignment(excel, "Plan1", "B", 1, "ESQUERDO", "BASE", 90);
			MakerProxy.setCellAlignment(excel, "Plan1", "C", 1, "CENTRALIZAR", "CENTER", 0);
			// The digits in the text count, so codigo 4 works like 4, and code 4 gives JUSTIFY on
			// both axes.
			MakerProxy.setCellAlignment(excel, "Plan1", "D", 1, "4", "codigo 4", 0);
			// Codes outside 1-4 and rotations outside -90..90 keep what the cell had.
			MakerProxy.setCellAlignment(excel, "Plan1", "A", 1, "9", "0", 200);
			Workbook wb = saved(excel, format);
			HorizontalAlignment[] h = { HorizontalAlignment.RIGHT, HorizontalAlignment.LEFT, HorizontalAlignment.CENTER, HorizontalAlignment.JUSTIFY };
			VerticalAlignment[] v = { VerticalAlignment.TOP, VerticalAlignment.BOTTOM, VerticalAlignment.CENTER, VerticalAlignment.JUSTIFY };
			// A1 expects 45, not 200, because the second call on A1 changed nothing.
			int[] rotation = { 45, 90, 0, 0 };
			for (int col = 0; col < 4; col++) {
				CellStyle style = wb.getSheet("Plan1").getRow(0).getCell(col).getCellStyle();
				assertEquals(format + col, h[col], style.getAlignmentEnum());
				assertEquals(format + col, v[col], style.getVerticalAlignmentEnum());
				assertEquals(format + col, rotation[col], style.getRotation());
			}
		}
	}

	@Test
	public void aligningManyXlsCellsReusesStyles() throws Exception {
		Object excel = MakerProxy.openFile("XLS");
		// Row % 4 + 1 cycles codes 1 to 4 and row % 3 cycles rotations 0 to 2, so 5000 cells need
		// at most 12 distinct styles; the bound under 100 shows that cells with equal settings
		// share one style.
		for (int row = 1; row <= 5000; row++) {
			MakerProxy.setCellAlignment(excel, "Plan1", "A", row, String.valueOf(row % 4 + 1), "CENTRO", row % 3);
		}
		Workbook wb = saved(excel, "XLS");
		// Row 5000 gives 5000 % 4 + 1 = 1, and code 1 is LEFT.
		assertEquals(HorizontalAlignment.LEFT, wb.getSheet("Plan1").getRow(4999).getCell(0).getCellStyle().getAlignmentEnum());
		assertTrue(wb.getNumCellStyles() < 100);
	}

	@Test
	public void saveFileRefusesANameWithoutTheTrialMarker() throws Exception {
		for (String format : FORMATS) {
			// A path without -L2Maker is refused with L2Exception, and no file is left at that
			// path.
			File refused = new File(folder.getRoot(), "plain." + format.toLowerCase());
			try {
				MakerProxy.saveFile(MakerProxy.openFile(format), refused.getPath());
				fail("saved without the marker");
			} catch (L2Exception e) {
				assertFalse(refused.exists());
			}
			Object excel = MakerProxy.openFile(format);
			MakerProxy.setCellValue(excel, "Plan1", "A", 1, "kept", "TEXT");
			File saved = save(excel, format);
			assertTrue(saved.length() > 0);
			// Saved over the file it was opened from, before any read, it keeps its cells.
			MakerProxy.saveFile(MakerProxy.openFile(saved.getPath()), saved.getPath());
			assertEquals("kept", MakerProxy.getCellValue(MakerProxy.openFile(saved.getPath()), "Plan1", "A", 1, null));
		}
	}

	@Test
	public void closeFileClosesTheOpenedStream() throws Exception {
		for (String format : FORMATS) {
			// reopen gives an object opened from a file, whose stream sits in the file field;
			// after closeFile a read on it must throw IOException.
			ExcelFile opened = (ExcelFile) reopen(MakerProxy.openFile(format), format);
			MakerProxy.closeFile(opened);
			try {
				opened.file.read();
				fail("stream still open");
			} catch (IOException e) {
				// closed
			}
		}
	}

	@Test
	public void fillWithQueryWritesTypedAlignedRows() throws Exception {
		// An H2 in-memory database supplies 25 rows with an integer, text, decimal and date
		// column.
		Connection db = DriverManager.getConnection("jdbc:h2:mem:fill");
		db.createStatement().execute("CREATE TABLE t (id INTEGER, nome VARCHAR(20), valor DECIMAL(8,2), dia DATE)");
		PreparedStatement insert = db.prepareStatement("INSERT INTO t VALUES (?, ?, ?, ?)");
		for (int i = 1; i <= 25; i++) {
			insert.setInt(1, i);
			insert.setString(2, "n" + i);
			insert.setDouble(3, i + 0.5);
			insert.setDate(4, java.sql.Date.valueOf("2026-01-" + (i < 10 ? "0" : "") + i));
			insert.executeUpdate();
		}
		for (String format : FORMATS) {
			ResultSet rs = db.createStatement().executeQuery("SELECT * FROM t ORDER BY id");
			// The cursor is moved to the first row before the call; for the empty query next()
			// returns false and the call reports 0 rows.
			rs.next();
			Object excel = MakerProxy.openFile(format);
			// Starting at B2 with the header flag set, column labels go into row 2 and the 25
			// records into rows 3 to 27 of columns B to E.
			assertEquals(25, MakerProxy.fillWithQuery(excel, rs, "Dados", "B", 2, true));
			ResultSet empty = db.createStatement().executeQuery("SELECT * FROM t WHERE id < 0");
			empty.next();
			assertEquals(0, MakerProxy.fillWithQuery(MakerProxy.openFile(format), empty, "Dados", "B", 2, false));
			Object opened = reopen(excel, format);
			// H2 reports the unquoted column name in upper case, so the header reads NOME.
			assertEquals("NOME", MakerProxy.getCellValue(opened, "Dados", "C", 2, null));
			// The integer id comes back as the Double 1.0 because it is stored as a number.
			assertEquals(1.0, MakerProxy.getCellValue(opened, "Dados", "B", 3, null));
			assertEquals("n1", MakerProxy.getCellValue(opened, "Dados", "C", 3, null));
			assertEquals(1.5, MakerProxy.getCellValue(opened, "Dados", "D", 3, null));
			assertEquals(java.sql.Date.valueOf("2026-01-01"), MakerProxy.getCellValue(opened, "Dados", "E", 3, "DATE"));
			// Row 27 with column index 1 gives 28 % 21 = 7, outside 1..5, so the last id is not
			// watermarked.
			assertEquals(25.0, MakerProxy.getCellValue(opened, "Dados", "B", 27, null));
			Workbook wb = saved(opened, format);
			// Data cells are aligned by column type: numbers right, text left, dates centred; POI
			// row index 2 is the first data row.
			HorizontalAlignment[] h = { HorizontalAlignment.RIGHT, HorizontalAlignment.LEFT, HorizontalAlignment.RIGHT, HorizontalAlignment.CENTER };
			for (int col = 1; col <= 4; col++) {
				assertEquals(h[col - 1], wb.getSheet("Dados").getRow(2).getCell(col).getCellStyle().getAlignmentEnum());
			}
		}
		db.close();
	}

	@Test
	public void toCellNumReadsLettersAndOneBasedNumbers() {
		// Letters count in base 26 from A = 0, so AA is 26; a number is one-based, so 3 gives
		// index 2.
		assertEquals(0, ExcelFile.toCellNum("A"));
		assertEquals(25, ExcelFile.toCellNum("Z"));
		assertEquals(26, ExcelFile.toCellNum("AA"));
		assertEquals(27, ExcelFile.toCellNum("AB"));
		assertEquals(2, ExcelFile.toCellNum("3"));
	}

	@Test
	public void trialWatermarkReplacesSomeCellsPastRowFive() throws Exception {
		for (String format : FORMATS) {
			Object excel = MakerProxy.openFile(format);
			// Rows 1-5 keep every value; past row 5, (row + column index) % 21 in 1..5 is replaced.
			MakerProxy.setCellValue(excel, "Plan1", "R", 5, 5.0, "DOUBLE");
			MakerProxy.setCellValue(excel, "Plan1", "A", 6, 6.0, "DOUBLE");
			// Q is column index 16: 6 + 16 = 22 and 22 % 21 = 1, so Q6 is replaced; A6 gives 6 %
			// 21 = 6 and is kept.
			MakerProxy.setCellValue(excel, "Plan1", "Q", 6, 7.0, "DOUBLE");
			// B22 gives 22 + 1 = 23 and 23 % 21 = 2, so this date is replaced too, with a
			// different text prefix from the number cell's.
			MakerProxy.setCellValue(excel, "Plan1", "B", 22, "01/01/2026", "DATE");
			Workbook wb = saved(excel, format);
			assertEquals(5.0, wb.getSheet("Plan1").getRow(4).getCell(17).getNumericCellValue(), 0);
			assertEquals(6.0, wb.getSheet("Plan1").getRow(5).getCell(0).getNumericCellValue(), 0);
			assertTrue(wb.getSheet("Plan1").getRow(5).getCell(16).getStringCellValue().startsWith("TRIAL: "));
			assertTrue(wb.getSheet("Plan1").getRow(21).getCell(1).getStringCellValue().startsWith("AVALIA"));
			// The path is rebuilt because saved returned a POI workbook; getCellValue with DOUBLE
			// then gives the watermark string rather than a number.
			Object opened = MakerProxy.openFile(new File(folder.getRoot(), "t-L2Maker." + format.toLowerCase()).getPath());
			assertTrue(((String) MakerProxy.getCellValue(opened, "Plan1", "Q", 6, "DOUBLE")).startsWith("TRIAL: "));
			assertEquals(6.0, MakerProxy.getCellValue(opened, "Plan1", "A", 6, "DOUBLE"));
		}
	}

	@Test
	public void blankDateLeavesEmptyText() throws Exception {
		for (String format : FORMATS) {
			Object excel = MakerProxy.openFile(format);
			// A blank date text stores an empty string rather than a date or a blank cell.
			MakerProxy.setCellValue(excel, "Plan1", "D", 1, " ", "DATE");
			assertEquals("", MakerProxy.getCellValue(reopen(excel, format), "Plan1", "D", 1, null));
		}
	}
}
