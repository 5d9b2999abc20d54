package br.com.dorrenex.api.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Replaces the class of the same name in the maker's utility library: only the date conversion
 * that the office parts call.
 */
public class DateUtils {

	/**
	 * A Date (also java.sql.Date and Timestamp) comes back as it is; null or blank text gives null;
	 * other text is read as dd/MM/yyyy, else as yyyy-MM-dd. Anything else throws ParseException.
	 */
	public static Date getDate(Object value) throws ParseException {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		if (!(value instanceof String)) {
			throw new ParseException("Not a date: " + value, 0);
		}
		String text = ((String) value).trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat("dd/MM/yyyy").parse(text);
		} catch (ParseException e) {
			return new SimpleDateFormat("yyyy-MM-dd").parse(text);
		}
	}
}
