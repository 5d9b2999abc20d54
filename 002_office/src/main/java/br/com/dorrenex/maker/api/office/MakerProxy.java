/*
 * Static facade that callers use through an untyped Object handle. openFile chooses the XLS or
 * XLSX backend and returns it, and every other method casts the handle back to ExcelFile and
 * delegates to it. A static trial flag is shared by all calls in the process. While it is set,
 * reads and writes past row 5 swap some cells for a notice, and saveFile needs a marker in the
 * file name. fillWithQuery writes through setCellAlignment and setCellValue, so the trial rules
 * apply to it as well. The expected order is openFile, then cell calls, saveFile and closeFile.
 */
package br.com.dorrenex.maker.api.office;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class MakerProxy
{
  private static final String DATA_COMPILACAO = "2017-01-03";
  /**
   * Starts true and is cleared by isTrial once authorization is granted. Nothing sets it back.
   */
  private static boolean isTrial = true;

  public static final ExcelFile openFile(String fileName) throws IOException
  {
    ExcelFile excel = null;
    // A name ending in .XLS, or exactly "XLS", selects the binary format. Everything else,
    // including null and "", uses XLSX.
    if ((fileName == null) || ((!fileName.toUpperCase().endsWith(".XLS")) && (!"XLS".equalsIgnoreCase(fileName))))
      excel = new XLSXExcelFile();
    else {
      excel = new XLSExcelFile();
    }
    // The bare format names, null and "" start a new workbook instead of reading a file.
    if ((fileName == null) || ("".equals(fileName)) || ("XLS".equalsIgnoreCase(fileName)) || ("XLSX".equalsIgnoreCase(fileName)))
      excel.create();
    else {
      // Throws IOException when the file cannot be opened.
      excel.openFile(fileName);
    }
    return excel;
  }

  public static final void setCellValue(Object excelO, String sheet, String col, int line, Object value, String dataType)
    throws Exception
  {
    // Any handle not returned by openFile fails here with ClassCastException.
    ExcelFile excel = (ExcelFile)excelO;
    // Trial mode replaces some cells after row 5 with a notice
    if ((line > 5) && (isTrial())) {
      // A cell is replaced when (row + 0-based column) % 21 falls in 1..5, with the notice written
      // as TEXT. Row 22, column "A" gives 1 and is replaced; row 6, column "A" gives 6 and keeps
      // its value.
      switch ((line + ExcelFile.toCellNum(col)) % 21) {
      case 1:
        value = "TRIAL: HTTP://www.trial-product.example/";
        dataType = "TEXT";
        break;
      case 2:
        value = "AVALIAÇÃO: HTTP://www.trial-product.example/";
        dataType = "TEXT";
        break;
      case 3:
        value = "DEMONSTRAÇÃO: HTTP://www.trial-product.example/";
        dataType = "TEXT";
        break;
      case 4:
        value = "VERSÂO DE AVALIAÇÃO: HTTP://www.trial-product.example/";
        dataType = "TEXT";
        break;
      case 5:
        value = "AVALIAÇÃO: HTTP://www.trial-product.example/";
        dataType = "TEXT";
        break;
      }
    }
    // The XLS backend writes "DATE" or "DATA" as a date, "DOUBLE" as a number and anything else as
    // text, and a null value blanks the cell.
    excel.setCellValue(sheet, col, line, value, dataType);
  }

  public static final Object getCellValue(Object excelO, String sheet, String col, int line, String cellType)
    throws Exception {
    ExcelFile excel = (ExcelFile)excelO;
    Object value = null;
    // Uses the same rule as setCellValue, so a replaced cell reads back as a notice without the
    // sheet being read.
    if ((line > 5) && (isTrial())) {
      switch ((line + ExcelFile.toCellNum(col)) % 21) {
      case 1:
        value = "TRIAL: HTTP://www.trial-product.example/";
        break;
      case 2:
        value = "AVALIAÇÃO: HTTP://www.trial-product.example/";
        break;
      case 3:
        value = "DEMONSTRAÇÃO: HTTP://www.trial-product.example/";
        break;
      case 4:
        value = "VERSÂO DE AVALIAÇÃO: HTTP://www.trial-product.example/";
        break;
      case 5:
        value = "AVALIAÇÃO: HTTP://www.trial-product.example/";
        break;
      // Cells outside the 1..5 results are read from the sheet as usual.
      default:
        value = excel.getCellValue(sheet, col, line, cellType);
      }
    }
    else {
      value = excel.getCellValue(sheet, col, line, cellType);
    }
    return value;
  }

  private static final boolean isTrial()
  {
    // While the flag is set, each call asks Authorization again. Once a grant is reported, the
    // flag stays cleared for the rest of the process.
    if (isTrial) {
      isTrial = !Authorization.hasAuth("EXCEL", "2017-01-03");
    }
    return isTrial;
  }

  public static final void setCellFormat(Object excelO, String sheet, String col, int line, String bgColor, String fontColor, String dataType, String formatMask) throws Exception
  {
    ExcelFile excel = (ExcelFile)excelO;
    excel.formatCell(sheet, col, line, bgColor, fontColor, dataType, formatMask);
  }

  public static final void setCellAlignment(Object excelO, String sheet, String col, int line, String hAlign, String vAlign, int rotation)
    throws Exception
  {
    ExcelFile excel = (ExcelFile)excelO;
    // Stays 0 when nothing matches, and the XLS backend then leaves the vertical alignment
    // unchanged.
    int vertAlign = 0;
    if (("CENTER".equalsIgnoreCase(vAlign)) || ("CENTRO".equalsIgnoreCase(vAlign)) || ("CENTRALIZAR".equalsIgnoreCase(vAlign)))
    {
      vertAlign = 2;
    } else if ("TOPO".equalsIgnoreCase(vAlign))
      vertAlign = 1;
    else if ("BASE".equalsIgnoreCase(vAlign)) {
      vertAlign = 3;
    }
    else {
      // Text that is not a known word goes through StrUtils.somenteNumeros and, if anything is
      // left, is parsed as the alignment code.
      vAlign = StrUtils.somenteNumeros(vAlign);
      if (!StrUtils.isNullOrEmpty(vAlign)) {
        vertAlign = Integer.valueOf(vAlign);
      }
    }
    int horzAlign = 0;
    if (("CENTER".equalsIgnoreCase(hAlign)) || ("CENTRO".equalsIgnoreCase(hAlign)) || ("CENTRALIZAR".equalsIgnoreCase(hAlign)))
    {
      // Codes follow cellAlign: 1 left, 2 center, 3 right.
      horzAlign = 2;
    } else if (("DIREITA".equalsIgnoreCase(hAlign)) || ("DIREITO".equalsIgnoreCase(hAlign)))
      horzAlign = 3;
    else if (("ESQUERDA".equalsIgnoreCase(hAlign)) || ("ESQUERDO".equalsIgnoreCase(hAlign))) {
      horzAlign = 1;
    }
    else {
      if (!StrUtils.isNullOrEmpty(hAlign)) {
        hAlign = StrUtils.somenteNumeros(hAlign);
        if (!StrUtils.isNullOrEmpty(hAlign)) {
          horzAlign = Integer.valueOf(hAlign);
        }
      }
    }
    // Rotation is passed through as given.
    excel.cellAlign(sheet, col, line, horzAlign, vertAlign, rotation);
  }

  public static final void saveFile(Object excelO, String fileName)
    throws Exception
  {
    // Checked before any write, and lowercase matching lets the marker appear in any case.
    if ((isTrial()) && (!fileName.toLowerCase().contains("l2maker"))) {
      throw new L2Exception(
        "A versão de avaliação deve ter 'L2Maker' como parte do nome do arquivo (EX: teste1-L2Maker-2016.xlsx). ");
    }
    ExcelFile excel = (ExcelFile)excelO;
    excel.saveFile(fileName);
    // Echoes the saved name to standard output.
    System.out.println(fileName);
  }

  public static final void closeFile(Object excelO)
    throws Exception
  {
    ExcelFile excel = (ExcelFile)excelO;
    excel.closeFile();
  }

  /**
   * Returns the number of data rows written, not counting the header row.
   */
  public static int fillWithQuery(Object excelO, ResultSet query, String planilha, String col, int row, boolean cabecalho)
    throws Exception
  {
    int qtd = 0;
    // Column text "B" gives colNum 1, and String.valueOf(colNum + i) then gives "2" for field 1,
    // which toCellNum turns back to index 1, so the first field lands in the given column.
    int colNum = ExcelFile.toCellNum(col);
    ResultSetMetaData metaData = query.getMetaData();
    if (cabecalho) {
      for (int i = 1; i <= metaData.getColumnCount(); i++) {
        String nomeCampo = metaData.getColumnName(i);
        setCellValue(excelO, planilha, String.valueOf(colNum + i), row, nomeCampo, "TEXT");
      }
      // The data starts on the row below the header.
      row++;
    }

    // The cursor must already be on the first row, because values are read before next() is
    // called. A result with no rows has no current row and writes none.
    while ((!query.isAfterLast()) && (query.getRow() > 0)) {
      for (int i = 1; i <= metaData.getColumnCount(); i++) {
        int fieldCol = colNum + i;
        String tipoCampo = metaData.getColumnTypeName(i);
        String alinhamento = "ESQUERDA";
        String tipoConteudo = "TEXT";
        // Numeric SQL types are written as right-aligned numbers, and date and time types as
        // centered dates. Any other type is left-aligned text, and every cell is centered
        // vertically.
        if (("int".equalsIgnoreCase(tipoCampo)) || 
          ("integer".equalsIgnoreCase(tipoCampo)) || 
          ("SMALLINT".equalsIgnoreCase(tipoCampo)) || 
          ("TINYINT".equalsIgnoreCase(tipoCampo)) || 
          ("BIGINT".equalsIgnoreCase(tipoCampo)) || 
          ("int8".equalsIgnoreCase(tipoCampo)) || 
          ("int4".equalsIgnoreCase(tipoCampo)) || 
          ("DECIMAL".equalsIgnoreCase(tipoCampo)) || 
          ("numeric".equalsIgnoreCase(tipoCampo)) || 
          ("double".equalsIgnoreCase(tipoCampo)) || 
          ("float".equalsIgnoreCase(tipoCampo)) || 
          ("REAL".equalsIgnoreCase(tipoCampo))) {
          alinhamento = "DIREITA";
          tipoConteudo = "DOUBLE";
        } else if (("date".equalsIgnoreCase(tipoCampo)) || 
          ("datetime".equalsIgnoreCase(tipoCampo)) || 
          ("time".equalsIgnoreCase(tipoCampo)) || 
          ("timestamp".equalsIgnoreCase(tipoCampo))) {
          alinhamento = "CENTRO";
          tipoConteudo = "DATE";
        }
        // Alignment is set before the value. Both calls go through the trial rules, so replaced
        // cells still get the alignment.
        setCellAlignment(excelO, planilha, String.valueOf(fieldCol), row, alinhamento, "CENTRO", 0);
        setCellValue(excelO, planilha, String.valueOf(fieldCol), row, query.getObject(i), tipoConteudo);
      }
      // Moving the cursor at the end of each pass sets isAfterLast after the last row, which stops
      // the loop.
      query.next();
      qtd++;
      row++;
    }
    return qtd;
  }
}
