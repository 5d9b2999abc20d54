/*
 * Writes typed, formatted and aligned cells on Plan1 and a query result on Vendas through one
 * excel object, then saves and closes it before any read. Reads go through a second object opened
 * from the saved path, which the final closeFile releases. The printed values show which cells the
 * trial watermark replaced and how each type reads back.
 */
package br.com.dorrenex.maker.example;

import br.com.dorrenex.maker.api.office.MakerProxy;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The library's example: writes a new workbook, fills a sheet from a query, saves it under a name
 * that trial mode accepts, then opens the saved file and prints what it reads back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The output folder is the first argument or the working directory; the name keeps
		// -L2Maker, which saveFile needs in trial mode.
		String fileName = new File(args.length > 0 ? args[0] : ".", "example-L2Maker.xlsx").getPath();

		Object excel = MakerProxy.openFile("XLSX");
		MakerProxy.setCellValue(excel, "Plan1", "A", 1, "Produto", "TEXT");
		MakerProxy.setCellValue(excel, "Plan1", "B", 1, 12.5, "DOUBLE");
		MakerProxy.setCellValue(excel, "Plan1", "C", 1, "17/12/2026", "DATE");
		MakerProxy.setCellValue(excel, "Plan1", "A", 5, "linha 5", "TEXT");
		// Past row 5, trial mode writes a watermark text in some cells: A22 is one, A6 is not.
		MakerProxy.setCellValue(excel, "Plan1", "A", 6, "linha 6", "TEXT");
		// Row 22 in column A gives 22 % 21 = 1, so this number is replaced; row 6 gives 6 % 21 = 6
		// and keeps its text.
		MakerProxy.setCellValue(excel, "Plan1", "A", 22, 7.0, "DOUBLE");
		MakerProxy.setCellFormat(excel, "Plan1", "B", 1, "FFFF00", "0000FF", "DOUBLE", "0.00");
		MakerProxy.setCellAlignment(excel, "Plan1", "A", 1, "CENTRO", "TOPO", 0);

		Connection db = DriverManager.getConnection("jdbc:h2:mem:example");
		Statement ddl = db.createStatement();
		ddl.execute("CREATE TABLE venda (id INTEGER, cliente VARCHAR(40), valor DECIMAL(10,2), dia DATE)");
		PreparedStatement insert = db.prepareStatement("INSERT INTO venda VALUES (?, ?, ?, ?)");
		for (int i = 1; i <= 3; i++) {
			insert.setInt(1, i);
			insert.setString(2, "Cliente " + i);
			insert.setBigDecimal(3, new java.math.BigDecimal(i * 100 + ".50"));
			insert.setDate(4, java.sql.Date.valueOf("2026-12-0" + i));
			insert.executeUpdate();
		}
		ResultSet rs = ddl.executeQuery("SELECT id, cliente, valor, dia FROM venda ORDER BY id");
		// The cursor is placed on the first row before fillWithQuery reads from it.
		rs.next();
		// With the header flag set at A1, labels fill row 1 and the three sales rows 2 to 4; every
		// cell lies in row 5 or above, so none is watermarked, and rows holds 3.
		int rows = MakerProxy.fillWithQuery(excel, rs, "Vendas", "A", 1, true);
		db.close();

		// The workbook is saved before closeFile, after which excel is not used again.
		MakerProxy.saveFile(excel, fileName);
		MakerProxy.closeFile(excel);

		Object saved = MakerProxy.openFile(fileName);
		System.out.println("Plan1!A1 = " + MakerProxy.getCellValue(saved, "Plan1", "A", 1, null));
		System.out.println("Plan1!B1 = " + MakerProxy.getCellValue(saved, "Plan1", "B", 1, null));
		System.out.println("Plan1!C1 = " + MakerProxy.getCellValue(saved, "Plan1", "C", 1, "DATE"));
		System.out.println("Plan1!A5 = " + MakerProxy.getCellValue(saved, "Plan1", "A", 5, null));
		System.out.println("Plan1!A6 = " + MakerProxy.getCellValue(saved, "Plan1", "A", 6, null));
		System.out.println("Plan1!A22 = " + MakerProxy.getCellValue(saved, "Plan1", "A", 22, null));
		System.out.println("Vendas: " + rows + " rows");
		// The loop runs to rows + 1 so the header row is printed along with the three data rows.
		for (int row = 1; row <= rows + 1; row++) {
			System.out.println("Vendas row " + row + ": " + MakerProxy.getCellValue(saved, "Vendas", "A", row, null)
					+ " | " + MakerProxy.getCellValue(saved, "Vendas", "B", row, null)
					+ " | " + MakerProxy.getCellValue(saved, "Vendas", "C", row, null)
					+ " | " + MakerProxy.getCellValue(saved, "Vendas", "D", row, row == 1 ? null : "DATE"));
		}
		MakerProxy.closeFile(saved);
	}
}
