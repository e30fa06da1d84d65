/*
 * Reports the state of the currently active network. A missing service or no active network counts
 * as not connected.
 */
package com.jalrarix.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 设备网络状态
 */
public class DeviceUtil {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** 是否有网络连接 */
	public static boolean isNetConnect(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** 当前连接是否为 WiFi */
	public static boolean isWifiConnect(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Only the active network is checked, so Wi-Fi that is connected but not the active
		// network reports false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
