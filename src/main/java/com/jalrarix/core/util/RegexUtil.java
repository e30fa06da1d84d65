/*
 * Checks strings against a mobile number pattern.
 */
package com.jalrarix.core.util;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegexUtil {

	/**
	 * Eleven digits: a 1, then a digit from 3 to 9, then nine more. Surrounding spaces are trimmed
	 * before matching.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/** 是否为手机号码 */
	public static boolean isMobileNumber(String s) {
		return s != null && MOBILE.matcher(s.trim()).matches();
	}
}
