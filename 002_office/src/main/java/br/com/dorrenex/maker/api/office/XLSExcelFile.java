package br.com.dorrenex.maker.api.office;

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
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellUtil;

public class XLSExcelFile extends ExcelFile
  implements Serializable
{
  private static final long serialVersionUID = 7067342803115656327L;
  private HSSFWorkbook workbook = null;

  protected HSSFWorkbook getWorkbook() throws IOException, InvalidFormatException {
    // The workbook is parsed from the openFile stream on first use. create sets it directly, so
    // that stream is never read. The cast fails if the stream holds an XLSX file.
    if (this.workbook == null) {
      this.workbook = (HSSFWorkbook)WorkbookFactory.create(this.file);
    }
    return this.workbook;
  }

  @Override
  public void setCellValue(String sheetName, String col, int rowNum, Object value, String dataType)
    throws IOException, ParseException, InvalidFormatException
  {
    HSSFCell cell = getCell(sheetName, col, rowNum);

    if (value == null) {
      // Null clears the cell to a blank, which getCellValue maps back to null.
      cell.setCellValue("");
      cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
      return;
    }

    if (("DATE".equalsIgnoreCase(dataType)) || ("DATA".equalsIgnoreCase(dataType)))
    {
      Date dateValue = toDate(value);
      // A value that toDate cannot turn into a date is written as empty text.
      if (dateValue == null) {
        cell.setCellValue("");
      } else {
        cell.setCellValue(dateValue);
      }
    }
    else if ("DOUBLE".equalsIgnoreCase(dataType)) {
      cell.setCellValue(toDouble(value));
    }
    else
    {
      // Any other data type stores String.valueOf(value).
      cell.setCellValue(toString(value));
    }
  }

  @Override
  public void formatCell(String sheetName, String col, int rowNum, String bgColor, String fontColor, String dataType, String formatMask)
    throws IOException, ParseException, InvalidFormatException
  {
    HSSFCell cell = getCell(sheetName, col, rowNum);

    // Works on a copy, so the other cells that share the cell's style keep theirs.
    HSSFCellStyle cellStyle = getWorkbook().createCellStyle();
    cellStyle.cloneStyleFrom(cell.getCellStyle());

    if ((formatMask != null) && (!"".equals(formatMask))) {
      CreationHelper createHelper = getWorkbook().getCreationHelper();
      // getFormat reuses the index of an existing mask or registers a new one.
      short formatIndex = createHelper.createDataFormat().getFormat(formatMask);
      cellStyle.setDataFormat(formatIndex);
    }

    if ((fontColor != null) && (!"".equals(fontColor.trim()))) {
      // A new font is added to the workbook on every call that gives a font color.
      HSSFFont font = getWorkbook().createFont();
      font.setColor(getColor(fontColor));
      cellStyle.setFont(font);
    }

    if ((bgColor != null) && (!"".equals(bgColor.trim()))) {
      short backgroundColor = getColor(bgColor);
      // Both fill colors and a solid pattern are set, since a solid fill shows the foreground
      // color.
      cellStyle.setFillBackgroundColor(backgroundColor);
      cellStyle.setFillForegroundColor(backgroundColor);
      cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
    }

    cell.setCellStyle(cellStyle);
  }

  // The palette's nearest color to the hex; black and white come as four bytes, of which the last
  // three are the color. An unreadable hex gives black.
  private short getColor(String color)
    throws IOException, InvalidFormatException
  {
    byte[] rgb = getColorHex(color);
    if (rgb == null) {
      rgb = new byte[3];
    }
    int i = rgb.length - 3;
    return getWorkbook().getCustomPalette().findSimilarColor(rgb[i], rgb[i + 1], rgb[i + 2]).getIndex();
  }

  // Returns the cell, creating the sheet, row and cell when missing
  private HSSFCell getCell(String sheetName, String col, int rowNum)
    throws InvalidFormatException, IOException
  {
    // rowNum is 1-based and col follows toCellNum. A missing sheet, row or cell is created, so
    // reads also add them to the workbook.
    int cellNum = toCellNum(col);
    HSSFSheet sheet = getWorkbook().getSheet(sheetName);
    if (sheet == null) {
      sheet = getWorkbook().createSheet(sheetName);
    }

    HSSFRow row = sheet.getRow(rowNum - 1);
    if (row == null) {
      row = sheet.createRow(rowNum - 1);
    }

    HSSFCell cell = row.getCell(cellNum, HSSFRow.CREATE_NULL_AS_BLANK);
    return cell;
  }

  @Override
  public void saveFile(String fileName)
    throws IOException, InvalidFormatException
  {
    // The workbook is read before the output file is created, as the name may be the file it
    // came from. An existing file is truncated even if a later step fails.
    getWorkbook();
    FileOutputStream outFile = new FileOutputStream(new File(fileName));
    try {
      // Evaluation failures are only printed, and saving goes ahead anyway.
      HSSFFormulaEvaluator.evaluateAllFormulaCells(getWorkbook());
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    try {
      getWorkbook().write(outFile);
    }
    finally {
      outFile.close();
    }
  }

  @Override
  public void create() {
    this.workbook = new HSSFWorkbook();
  }

  // Codes 1 to 4 and rotations of -90 to 90 change the cell; other values keep what it had.
  // CellUtil reuses a matching style, since this format holds at most 4000 of them.
  @Override
  public void cellAlign(String sheet, String col, int line, int horz, int vert, int rotation)
    throws Exception
  {
    HSSFCell cell = getCell(sheet, col, line);
    Map<String, Object> properties = new HashMap<String, Object>();
    // 1 = left, 2 = center, 3 = right, 4 = justify
    HorizontalAlignment[] horizontal = { HorizontalAlignment.LEFT, HorizontalAlignment.CENTER, HorizontalAlignment.RIGHT, HorizontalAlignment.JUSTIFY };
    if ((horz >= 1) && (horz <= 4)) {
      properties.put(CellUtil.ALIGNMENT, horizontal[horz - 1]);
    }
    // 1 = top, 2 = center, 3 = bottom, 4 = justify
    VerticalAlignment[] vertical = { VerticalAlignment.TOP, VerticalAlignment.CENTER, VerticalAlignment.BOTTOM, VerticalAlignment.JUSTIFY };
    if ((vert >= 1) && (vert <= 4)) {
      properties.put(CellUtil.VERTICAL_ALIGNMENT, vertical[vert - 1]);
    }
    if ((rotation >= -90) && (rotation <= 90)) {
      properties.put(CellUtil.ROTATION, (short)rotation);
    }
    CellUtil.setCellStyleProperties(cell, properties);
  }

  @Override
  public Object getCellValue(String sheetName, String col, int rowNum, String type) throws Exception {
    HSSFCell cell = getCell(sheetName, col, rowNum);
    // A requested type chooses the getter regardless of what the cell holds. Unknown type names
    // fall through to the stored type.
    if (!StrUtils.isNullOrEmpty(type)) {
      if (("DATA".equalsIgnoreCase(type)) || ("DATE".equalsIgnoreCase(type)))
        return cell.getDateCellValue();
      if (("TEXTO".equalsIgnoreCase(type)) || ("TEXT".equalsIgnoreCase(type)))
        return cell.getStringCellValue();
      if (("DOUBLE".equalsIgnoreCase(type)) || ("NUMERIC".equalsIgnoreCase(type)))
        return cell.getNumericCellValue();
      if ("RTM".equalsIgnoreCase(type))
        return cell.getRichStringCellValue();
    }
    // Without a type, the cell's stored type decides. A blank cell, as setCellValue leaves for
    // null, gives null.
    switch (cell.getCellType()) {
    case HSSFCell.CELL_TYPE_NUMERIC:
      return cell.getNumericCellValue();
    case HSSFCell.CELL_TYPE_BOOLEAN:
      return cell.getBooleanCellValue();
    case HSSFCell.CELL_TYPE_FORMULA:
      return cell.getCellFormula();
    case HSSFCell.CELL_TYPE_STRING:
      return cell.getStringCellValue();
    case HSSFCell.CELL_TYPE_ERROR:
      return cell.getErrorCellValue();
    case HSSFCell.CELL_TYPE_BLANK:
      return null;
    }

    return null;
  }
}
