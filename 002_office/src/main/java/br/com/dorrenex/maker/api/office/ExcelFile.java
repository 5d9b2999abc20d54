/*
 * Abstract base for spreadsheet backends that read and write cells by sheet name, column text and
 * 1-based row. openFile keeps an input stream in a shared field, which a subclass reads when it
 * first needs its workbook, while create starts a workbook with no stream. The protected
 * converters turn caller values into the double, date and text forms that setCellValue writes, and
 * the color helpers turn a color name or hex string into values a backend can apply. The static
 * toCellNum is also used by MakerProxy.
 */
package br.com.dorrenex.maker.api.office;

import br.com.dorrenex.api.utils.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Date;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Color;

public abstract class ExcelFile
{
  /**
   * A letter's position in this string is its 0-based offset within a column name.
   */
  private static String colChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  /**
   * Null until openFile runs; it stays null for a workbook begun with create.
   */
  protected FileInputStream file;

  public abstract Object getCellValue(String sheetName, String col, int rowNum, String type)
    throws Exception;

  public abstract void setCellValue(String sheetName, String col, int rowNum, Object value, String dataType)
    throws Exception;

  public abstract void formatCell(String sheetName, String col, int rowNum, String bgColor, String fontColor, String dataType, String formatMask)
    throws IOException, ParseException, InvalidFormatException;

  public abstract void saveFile(String fileName)
    throws Exception;

  public void openFile(String fileName)
    throws IOException
  {
    this.file = new FileInputStream(new File(fileName));
  }

  public void closeFile()
    throws IOException
  {
    // The check is needed because a workbook from create never opened a stream.
    if (this.file != null)
      this.file.close();
  }

  protected String toString(Object value)
  {
    return String.valueOf(value);
  }

  /**
   * Null gives 0.0, a Number gives its double value, and anything else is parsed from its text, so
   * "3.5" gives 3.5 while non-numeric text throws NumberFormatException.
   */
  protected double toDouble(Object v) {
    if (v == null) {
      return 0.0D;
    }
    if ((v instanceof Number)) {
      Number n = (Number)v;
      return n.doubleValue();
    }
    return Double.parseDouble(String.valueOf(v));
  }

  protected Date toDate(Object value)
    throws ParseException
  {
    return DateUtils.getDate(value);
  }

  // Converts a column given as a 1-based number or as letters (A, B, ..., AA) to a 0-based index
  public static int toCellNum(String col) {
    int index = 0;
    try {
      // A numeric column is 1-based, so "3" gives 2.
      return Integer.parseInt(col) - 1;
    } catch (NumberFormatException e) {
      if (col.length() == 2) {
        char c1 = col.charAt(0);
        char c2 = col.charAt(1);
        // "AB" gives (0 + 1) * 26 + 1 = 27, since each first letter stands for a block of 26
        // columns after A to Z.
        int colIndex1 = (colChars.indexOf(c1) + 1) * colChars.length();
        int colIndex2 = colChars.indexOf(c2);
        index = colIndex1 + colIndex2;
      } else {
        // A letter outside colChars, such as a lowercase one, gives -1.
        index = colChars.indexOf(col.charAt(0));
      }
    }
    return index;
  }

  /**
   * Reads a public static field of POI's Color by name through reflection; any failure, including
   * an unknown name, returns null.
   */
  protected Color getColorNamed(String color)
  {
    try {
      Field field = Color.class.getField(color);
      return (Color)field.get(null);
    } catch (Exception e) {
    }
    return null;
  }

  // Parses an "RRGGBB" hex color; black and white get special four-byte values
  protected byte[] getColorHex(String color) {
    // The leading "#" is optional.
    color = color.replace("#", "");
    if ("000000".equals(color)) {
      return new byte[] { -1, 0, 0, 0 };
    }
    if ("FFFFFF".equalsIgnoreCase(color)) {
      return new byte[] { -1, -1, -1, -1 };
    }
    try {
      // Each pair is read as hex and cut to a signed byte, so "FF8000" gives -1, -128 and 0.
      byte red = Integer.decode("#" + color.substring(0, 2)).byteValue();
      byte green = Integer.decode("#" + color.substring(2, 4)).byteValue();
      byte blue = Integer.decode("#" + color.substring(4, 6)).byteValue();
      return new byte[] { red, green, blue };
    }
    catch (Exception e) {
      // Fewer than six digits or non-hex text gives null.
      return null;
    }
  }

  public abstract void create();

  /**
   * Alignment codes are 1 to 4, as MakerProxy.setCellAlignment maps them.
   */
  public abstract void cellAlign(String sheetName, String col, int line, int hAlign, int vAlign, int rotation)
    throws Exception;
}
