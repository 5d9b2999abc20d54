package br.com.dorrenex.api.utils;

/**
 * Replaces the class of the same name in the maker's utility library: the checked exception that
 * the office parts throw with a message.
 */
public class L2Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public L2Exception(String message) {
		super(message);
	}
}
