/*
 * Static logging helpers over android.util.Log that use the tag "bluetoothlibrary" by default.
 * Debug and info output depend on the enabled flag, while error output is always written.
 * toHexString formats byte arrays for log messages.
 */
package com.sz.easyway.util;

import android.util.Log;

@SuppressWarnings("all")
public class Logger {
	private static boolean enabled = true;

	private static StringBuffer hexBuffer = new StringBuffer();

	/**
	 * Synchronized because every call reuses the one static hexBuffer. Each byte is masked to
	 * 0..255 and printed without zero padding, followed by a space: bytes {-1, 5} give "ff 5 ". A
	 * null array gives "".
	 */
	public static synchronized String toHexString(byte[] buf) {
		if (buf == null) {
			return "";
		}

		hexBuffer.setLength(0);
		for (int i = 0; i < buf.length; i++) {
			hexBuffer.append(Integer.toHexString(buf[i] & 0xff) + " ");
		}
		return hexBuffer.toString();
	}

	public static void debug(String str) {
		debug("bluetoothlibrary", str);
	}

	public static void debug(String tag, String str) {
		if (enabled) {
			Log.d(tag, str);
		}
	}

	public static void error(String str, Throwable err) {
		error("bluetoothlibrary", str, err);
	}

	public static void error(String tag, String str, Throwable err) {
		Log.e(tag, str, err);
	}

	public static void error(String str) {
		error("bluetoothlibrary", str);
	}

	public static void error(String tag, String str) {
		Log.e(tag, str);
	}

	public static void info(String message) {
		info("bluetoothlibrary", message);
	}

	public static void info(String tag, String message) {
		if (enabled) {
			Log.i(tag, message);
		}
	}
}
