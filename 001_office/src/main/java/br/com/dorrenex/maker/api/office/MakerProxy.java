/*
 * Static entry points that take the workbook as a plain Object, cast it to ExcelFile and forward
 * each call, so every handle passed in must come from openFile here. openFile picks the binary or
 * XML back end from the path, then either creates a new workbook or opens the file. While isTrial
 * stays true, setCellValue and getCellValue replace some cells past row 5 with fixed notice text,
 * and saveFile demands a marker in the file name. fillWithQuery writes through setCellAlignment
 * and setCellValue, so its cells get the same treatment.
 */
package br.com.dorrenex.maker.api.office;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class MakerProxy {

	private static final String DATA_COMPILACAO = "2022-02-01";

	/**
	 * Starts true and is cleared by isTrial once the authorization check passes; being static, one
	 * pass covers every workbook in the process.
	 */
	private static boolean isTrial = true;

	public MakerProxy() {
	}

	public static final ExcelFile openFile(String caminhoArquivo) throws IOException {
		ExcelFile file = null;
		// A path ending in ".xls", or the bare word "XLS", picks the binary format; every other
		// value, including "XLSX", null and the empty string, picks the XML one.
		if ((caminhoArquivo != null && caminhoArquivo.toUpperCase().endsWith(".XLS")) || "XLS".equalsIgnoreCase(caminhoArquivo)) {
			file = new XLSExcelFile();
		} else {
			file = new XLSXExcelFile();
		}
		// The bare words "XLS"/"XLSX", null and the empty string build a new workbook instead of
		// opening a file.
		if (caminhoArquivo == null || "".equals(caminhoArquivo)
				|| "XLS".equalsIgnoreCase(caminhoArquivo) || "XLSX".equalsIgnoreCase(caminhoArquivo)) {
			file.create();
		} else {
			file.openFile(caminhoArquivo);
		}
		return file;
	}
	
	public static final void setCellValue(Object excel, String sheetName, String column, int row, Object value, String tipo) throws Exception {
		ExcelFile file = (ExcelFile)excel;

		// From row 6 on, the 1-based row plus the 0-based column index, modulo 21, picks the cell.
		// Row 22 in column "A" gives 22 % 21 = 1 and is replaced, while row 6 in "A" gives 6 and
		// keeps the caller's value. Cases 1 to 5 replace both the value and the type, which
		// becomes text.
		if (row > 5 && isTrial()) {
			//usuario pode usar o Excel normalmente, mas com algumas peculiaridades para n\u00e3o mais usar vers\u00e3o evaluation.
			switch((row+ExcelFile.toCellNum(column)) % 21) {
				case 1:
					value = "TRIAL: HTTP://www.trial-watermark.example/";
					tipo = "TEXT";
					break;
				case 2:
					value = "AVALIA\u00c7\u00c3O: HTTP://www.trial-watermark.example/";
					tipo = "TEXT";
					break;
				case 3:
					value = "DEMONSTRA\u00c7\u00c3O: HTTP://www.trial-watermark.example/";
					tipo = "TEXT";
					break;
				case 4:
					value = "VERS\u00c2O DE AVALIA\u00c7\u00c3O: HTTP://www.trial-watermark.example/";
					tipo = "TEXT";
					break;
				case 5:
					value = "AVALIA\u00c7\u00c3O: HTTP://www.trial-watermark.example/";
					tipo = "TEXT";
					break;
				default:
			}
		}

		file.setCellValue(sheetName, column, row, value, tipo);
	}

	/**
	 * @param row linha partindo em 1
	 */
	public static final Object getCellValue(Object excel, String sheetName, String column, int row, String tipo) throws Exception {
		ExcelFile file = (ExcelFile)excel;
		Object valor = null;
		// Uses the same selection as setCellValue, so a cell replaced on write reads back as that
		// notice without touching the workbook; rows 1 to 5 always read through.
		if (row > 5 && isTrial()) {
			//usuario pode usar o Excel normalmente, mas com algumas peculiaridades para n\u00e3o mais usar vers\u00e3o evaluation.
			switch((row+ExcelFile.toCellNum(column)) % 21) {
				case 1:
					valor = "TRIAL: HTTP://www.trial-watermark.example/";
					break;
				case 2:
					valor = "AVALIA\u00c7\u00c3O: HTTP://www.trial-watermark.example/";
					break;
				case 3:
					valor = "DEMONSTRA\u00c7\u00c3O: HTTP://www.trial-watermark.example/";
					break;
				case 4:
					valor = "VERS\u00c2O DE AVALIA\u00c7\u00c3O: HTTP://www.trial-watermark.example/";
					break;
				case 5:
					valor = "AVALIA\u00c7\u00c3O: HTTP://www.trial-watermark.example/";
					break;
				default:
					valor = file.getCellValue(sheetName, column, row, tipo);
			}
		} else {
			valor = file.getCellValue(sheetName, column, row, tipo);
		}

		return valor;
	}

	private static final boolean isTrial() {
		// Calls Authorization.hasAuth only while still in trial. After one true answer the flag
		// stays false and no more calls are made, while a false answer is asked again on the next
		// call.
		if (isTrial) {
			isTrial = !Authorization.hasAuth("EXCEL", DATA_COMPILACAO);
		}
		return isTrial;
	}
	
	public static final void setCellFormat(Object excel, String sheetName, String column, int row, String fillColor, String fontColor, String dataType, String format) throws Exception {
		ExcelFile file = (ExcelFile)excel;
		
		file.formatCell(sheetName, column, row, fillColor, fontColor, dataType, format);
	}

	public static final void setCellAlignment(Object excel, String sheetName, String column, int row, String horizontal, String vertical, int rotation) throws Exception {
		ExcelFile file = (ExcelFile)excel;
		
		// Named words map to the codes cellAlign accepts: 1 top, 2 center, 3 bottom. Any other
		// text is parsed from what StrUtils.somenteNumeros returns, and 0 leaves the alignment as
		// it was.
		int vVal = 0;
		if ("CENTER".equalsIgnoreCase(vertical) || "CENTRO".equalsIgnoreCase(vertical) || "CENTRALIZAR".equalsIgnoreCase(vertical)) {
			vVal = 2;
		} else if ("TOPO".equalsIgnoreCase(vertical)) {
			vVal = 1;
		} else if ("BASE".equalsIgnoreCase(vertical)) {
			vVal = 3;
		} else {
			String vNum = StrUtils.somenteNumeros(vertical);
			if (!StrUtils.isNullOrEmpty(vNum)) {
				vVal = Integer.valueOf(vNum);
			}
		}
		
		// Same scheme horizontally: 1 left, 2 center, 3 right, and a parsed "4" reaches the back
		// end as justify. Null or empty text stays 0.
		int hVal = 0;
		if ("CENTER".equalsIgnoreCase(horizontal) || "CENTRO".equalsIgnoreCase(horizontal) || "CENTRALIZAR".equalsIgnoreCase(horizontal)) {
			hVal = 2;
		} else if ("ESQUERDA".equalsIgnoreCase(horizontal) || "ESQUERDO".equalsIgnoreCase(horizontal)) {
			hVal = 1;
		} else if ("DIREITA".equalsIgnoreCase(horizontal) || "DIREITO".equalsIgnoreCase(horizontal)) {
			hVal = 3;
		} else {
			if (!StrUtils.isNullOrEmpty(horizontal)) {
				String hNum = StrUtils.somenteNumeros(horizontal);
				if (!StrUtils.isNullOrEmpty(hNum)) {
					hVal = Integer.valueOf(hNum);
				}
			}
		}
		
		file.cellAlign(sheetName, column, row, hVal, vVal, rotation);
	}
	
	public static final void saveFile(Object excel, String fileName) throws Exception {
		// In trial mode the name must contain "l2maker" in any case, checked before anything is
		// written; the name is printed to standard output after the save.
		if (isTrial() && !fileName.toLowerCase().contains("l2maker")) {
			throw new L2Exception("A vers\u00e3o de avalia\u00e7\u00e3o deve ter 'L2Maker' como parte do nome do arquivo (EX: teste1-L2Maker-2017.xlsx). ");
		}
		ExcelFile file = (ExcelFile)excel;
		file.saveFile(fileName);
		System.out.println(fileName);
	}
	
	public static final void closeFile(Object excel) throws Exception {
		ExcelFile file = (ExcelFile)excel;
		file.closeFile();
	}

	
	/**
	 * The cursor must already be on the first data row, since getObject is read before next(); a
	 * result with no rows writes none. Returns the count of data rows written; the header row is
	 * not counted.
	 */
	public static int fillWithQuery(Object excel, ResultSet rs, String sheetName, String column, int row, boolean colName) throws Exception {
		int result = 0;
		
		// Columns are passed on as 1-based numbers. With column "C" the start index is 2, and i =
		// 1 gives "3", which toCellNum turns back into index 2, column C.
		int iniCellNum = ExcelFile.toCellNum(column);
		ResultSetMetaData metaData = rs.getMetaData();
		// The header row holds the column labels as text and moves the first data row down by one.
		if(colName){
            for (int i = 1; i <= metaData.getColumnCount(); i++) 
            {
                setCellValue(excel, sheetName, String.valueOf(iniCellNum+i), row, metaData.getColumnName(i), "TEXT");
            }
            row++;
        }
		
		// getRow() is 0 before the first row or when there are none, which ends the loop at once.
		while(!rs.isAfterLast() && rs.getRow() > 0){
            for (int i = 1; i <= metaData.getColumnCount(); i++) 
            {
            	int col = (iniCellNum+i);
            	String colType = metaData.getColumnTypeName(i);
            	
            	String align = "ESQUERDA";
            	String tipo = "TEXT";
            	// Integer and decimal column types are written as right-aligned doubles, date and
            	// time types as centred dates, and any other type as left-aligned text; names are
            	// compared ignoring case.
            	if ("int".equalsIgnoreCase(colType) || "integer".equalsIgnoreCase(colType) || "SMALLINT".equalsIgnoreCase(colType) || "TINYINT".equalsIgnoreCase(colType)
            			|| "BIGINT".equalsIgnoreCase(colType) || "int8".equalsIgnoreCase(colType) || "int4".equalsIgnoreCase(colType)) {
            		align = "DIREITA";
                	tipo = "DOUBLE";
            	} else if ("DECIMAL".equalsIgnoreCase(colType) || "numeric".equalsIgnoreCase(colType) || "double".equalsIgnoreCase(colType) ||
            				"float".equalsIgnoreCase(colType) || "REAL".equalsIgnoreCase(colType)) {
            		align = "DIREITA";
                	tipo = "DOUBLE"; 
            	} else if ("date".equalsIgnoreCase(colType) || "datetime".equalsIgnoreCase(colType) || "time".equalsIgnoreCase(colType)
            			|| "timestamp".equalsIgnoreCase(colType)) {
            		align = "CENTRO";
                	tipo = "DATE"; 
            	}
            	
            	// Alignment is set before the value, and both go through this class, so trial
            	// replacement applies to query data too.
            	setCellAlignment(excel, sheetName, String.valueOf(col), row, align, "CENTRO", 0);
            	setCellValue(excel, sheetName, String.valueOf(col), row, rs.getObject(i), tipo);
            }
            // Advances only after the row is written; isAfterLast then stops the loop past the
            // last row.
            rs.next();
            result++;
            row++;
        }
		
		return result;
	}

	public static void insertRows(Object excel, String sheetName, int sourceRowNum, int lastRow, int targetRow) throws Exception {
		ExcelFile file = (ExcelFile)excel;
		file.insertRows(sheetName, sourceRowNum, lastRow, targetRow);

	}
}
