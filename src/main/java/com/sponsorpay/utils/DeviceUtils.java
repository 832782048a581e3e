package com.sponsorpay.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Ids read from the device.
 */
public class DeviceUtils {

	/**
	 * The device's Android id, which stands for the user when the app gives none.
	 */
	public static String getUserId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
