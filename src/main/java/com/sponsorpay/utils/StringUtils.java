package com.sponsorpay.utils;

/**
 * String checks used by the credentials.
 */
public class StringUtils {

	public static boolean nullOrEmpty(String string) {
		return string == null || string.trim().length() == 0;
	}

	public static boolean notNullNorEmpty(String string) {
		return !nullOrEmpty(string);
	}

	/**
	 * Trims the string; null stays null.
	 */
	public static String normalize(String string) {
		return string == null ? null : string.trim();
	}
}
