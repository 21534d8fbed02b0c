/*
 * Small static helpers: two-digit padding, the MD5 hex that names cached image files, and a
 * connectivity check.
 */
package com.rentenia.life1818.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;

public class Util {

	// 两位数字格式，如 7 → "07"
	public static String format(int x) {
		String s = "" + x;
		// Only one-character strings are padded, so 12 stays "12" and -5, being two characters,
		// stays "-5".
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}

	// 小写十六进制的 MD5
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0 to 255, so %02x prints exactly two digits,
				// e.g. byte -1 gives "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are required on every Java platform, so the checked exceptions are
			// wrapped in an unchecked one.
			throw new RuntimeException(e);
		}
	}

	// 是否有可用的网络连接
	public static boolean checkNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		return info != null && info.isConnected();
	}
}
