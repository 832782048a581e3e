/*
 * Static helpers: a lowercase hex SHA-1 digest of a string, and a check whether any activity can
 * handle an intent; the private constructor blocks instantiation.
 */
package com.belvabex.sdk.util;

import android.content.Context;
import android.content.Intent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	
	private Utils() {}
	
	/**
	 * Hashes the string's default-charset bytes; returns an empty string if the input is null or
	 * SHA-1 is unavailable.
	 */
	public static String sha1(String stringToBeHashed) {
		String result = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(stringToBeHashed.getBytes());
			
			byte[] hash = digest.digest();
			StringBuffer hexString = new StringBuffer();
			
			for(int i=0; i < hash.length; i++) {
				// OR-ing with 0x100 forces two hex digits, e.g. byte 0x0a gives "10a", then
				// substring(1) gives "0a".
				hexString.append(Integer.toHexString(0x100 | (hash[i] & 0xff)).substring(1));
			}
			
			result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		} catch (NullPointerException e) {
		}
		return result;
	}
	
	public static boolean deviceCanHandleIntent(Context context, Intent intent) {
	    return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}
}
