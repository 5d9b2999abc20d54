package br.com.dorrenex.api.utils;

/**
 * Replaces the class of the same name in the maker's utility library: only the text helpers that
 * the office parts call.
 */
public class StrUtils {

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * Keeps the digits of the text only ("45 graus" gives "45"); null gives null.
	 */
	public static String somenteNumeros(String text) {
		return text == null ? null : text.replaceAll("[^0-9]", "");
	}
}
