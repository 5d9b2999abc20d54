/*
 * Builds an XLSX workbook with r1 to r4 in column A, gives A2 the text format "@", inserts rows,
 * saves under a name carrying -L2Maker, and reads the result back first through MakerProxy and
 * then straight through POI. An XLS workbook must refuse the same call with L2Exception.
 */
package br.com.dorrenex.maker.api.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.dorrenex.api.utils.L2Exception;

import java.io.File;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** insertRows, which only 001_office has; 002_office leaves this class out of its tests. */
public class InsertRowsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void insertRowsCopiesTheBlockIntoOpenedRows() throws Exception {
		Object excel = MakerProxy.openFile("XLSX");
		for (int row = 1; row <= 4; row++) {
			MakerProxy.setCellValue(excel, "Plan1", "A", row, "r" + row, "TEXT");
		}
		MakerProxy.setCellFormat(excel, "Plan1", "A", 2, null, null, null, "@");
		// With these arguments, rows 3 and 4 open and take copies of rows 1 and 2, so r3 and r4
		// move down to rows 5 and 6.
		MakerProxy.insertRows(excel, "Plan1", 1, 2, 3);
		File saved = new File(folder.getRoot(), "t-L2Maker.xlsx");
		MakerProxy.saveFile(excel, saved.getPath());
		Object opened = MakerProxy.openFile(saved.getPath());
		String[] expected = { "r1", "r2", "r1", "r2", "r3", "r4" };
		for (int row = 1; row <= 6; row++) {
			assertEquals(expected[row - 1], MakerProxy.getCellValue(opened, "Plan1", "A", row, null));
		}
		MakerProxy.closeFile(opened);
		Workbook wb = WorkbookFactory.create(saved);
		// POI row index 3 is sheet row 4, which holds the copy of A2, so the copy carries that
		// cell's style along with its value.
		assertEquals("@", wb.getSheet("Plan1").getRow(3).getCell(0).getCellStyle().getDataFormatString());
		try {
			MakerProxy.insertRows(MakerProxy.openFile("XLS"), "Plan1", 1, 2, 3);
			fail("XLS inserted rows");
		} catch (L2Exception e) {
			assertEquals("N\u00e3o suportado para XLS.", e.getMessage());
		}
	}
}
