/*
 * Static logging helpers that write every message under one fixed tag; String.valueOf turns a null
 * message into the text "null".
 */
package com.jalrarix.core.constant;

import android.util.Log;

/**
 * 日志输出
 */
public class CorePreferences {

	private static final String TAG = "core";

	public static void DEBUG(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void ERROR(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void ERROR(Throwable e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void ERROR(String msg, Throwable e) {
		Log.e(TAG, String.valueOf(msg), e);
	}
}
