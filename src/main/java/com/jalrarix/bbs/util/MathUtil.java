/*
 * Rounds doubles to a chosen number of decimals, and formats amounts with thousands separators and
 * two decimals.
 */
package com.jalrarix.bbs.util;

import com.jalrarix.core.constant.CorePreferences;

import java.text.DecimalFormat;

public class MathUtil {
	public static double convertDouble(double d, int nRound) {
		CorePreferences.DEBUG("befor:" + d);
		// Scales up by 10^nRound, rounds, then scales back down. For example, 1.236 with nRound 2
		// becomes 123.6, then 124, then 1.24.
		double after = Math.round(d * Math.pow(10, nRound)) / Math.pow(10, nRound);
		CorePreferences.DEBUG("after:" + after);
		return after;
	}

	public static String d2StrWith2Dec(double d) {
		// For example, 1234.5 is formatted as "1,234.50".
		DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");//格式化设置   
		return decimalFormat.format(d);
	}
}
