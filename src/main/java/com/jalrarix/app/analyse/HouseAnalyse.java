/*
 * 替身:原统计分析服务无法获得,此类不发送任何数据,只把本应上报的接口调用写入日志。
 * Stand-in: the original analytics service can't be had; this only logs what it would send.
 */
package com.jalrarix.app.analyse;

import android.content.Context;
import android.util.Log;

/**
 * 接口调用统计(替身,仅记录日志)
 */
public class HouseAnalyse {

	/**
	 * Only writes a debug log line; nothing is sent anywhere.
	 */
	public static void onCallAPI(Context context, String apiName, String module) {
		Log.d("HouseAnalyse", "callAPI " + apiName + " [" + module + "]");
	}
}
