/*
 * Formats timestamps for display. getBetween gives a relative age for a time in seconds and falls
 * back to a date after three days. toDate and toFullDate take seconds, while toDateAndTime takes
 * milliseconds.
 */
package com.jalrarix.bbs.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 时间工具类
 */
public class TimeUtil {

	// 秒做单位
	public static String getBetween(long timestamp) {
		long time;
		String r = "";
		long now = System.currentTimeMillis() / 1000;
		// abs makes future timestamps read as ages too. The divisions below are on longs and
		// truncate, so 119 seconds gives 1 minute.
		time = Math.abs(now - timestamp);
		if (time < 3600) {
			long m = Math.round(time / 60);
			r = m + "分钟前";
		} else if (time < 86400) {
			r = Math.round(time / 3600) + "小时前";
		} else {
			long d = Math.round(time / 86400);
			// Ages under three whole days show as days, so 2.9 days shows as 2.
			if (d < 3) {
				r = d + "天前";
			} else {
				r = toDate(timestamp);
			}
		}
		return r;
	}

	/**
	 * @param time
	 *            // 毫秒做单位
	 */
	public static String toDateAndTime(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(time).toString();
	}

	public static String toDate(long time) {// 秒做单位
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdfY = new SimpleDateFormat("yyyy");
		SimpleDateFormat sdfMD = new SimpleDateFormat("MM-dd");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Seconds are converted to milliseconds. A date in the current year shows only MM-dd, and
		// other years show the full date.
		if (sdfY.format(time * 1000).toString()
				.equals(String.valueOf(c.get(Calendar.YEAR)))) {
			return sdfMD.format(time * 1000).toString();
		} else {
			return sdf.format(time * 1000).toString();
		}
	}

	public static String toFullDate(long time) {// 秒做单位
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(time * 1000).toString();
	}
}
