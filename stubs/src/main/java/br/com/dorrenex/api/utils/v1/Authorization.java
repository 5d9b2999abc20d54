package br.com.dorrenex.api.utils.v1;

/**
 * Replaces the class of the same name in the maker's utility library. It is a stand-in for the
 * maker's licence service and always refuses, so every run is in trial mode.
 */
public class Authorization {

	public static boolean hasAuth(String product, String buildDate) {
		return false;
	}
}
