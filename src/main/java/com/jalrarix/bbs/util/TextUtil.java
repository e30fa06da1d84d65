/*
 * Text helpers for the forum UI. They replace emoticon codes with inline images, name reply
 * floors, replace tags of a given name with a placeholder, and round or format numbers.
 */
package com.jalrarix.bbs.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.jalrarix.bbs.application.BBSApplication;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
	/**
	 * 根据传入的字符串和相应的表情图像对象组成SpannableString
	 * 
	 * @param input
	 *            要显示的字符串内容
	 */
	public static SpannableString getTextWithImage(Context context,
			String input) {

		SpannableString ss = new SpannableString(input);
		// The application's face map supplies each code text as a key and a drawable resource id
		// as its value.
		Iterator i = ((BBSApplication) context.getApplicationContext())
				.getFaces().entrySet().iterator();
		while (i.hasNext()) {
			String cinput = new String(input);
			int start = 0;
			Entry entry = (Entry) i.next();
			String key = (String) entry.getKey();

			// cinput is cut after each match so the loop ends, and start tracks the same position
			// in input. With ":)" in "a:)b:)", spans are set at 1–3 and then at 4–6.
			while (cinput.contains(key)) {
				Drawable d = context.getResources().getDrawable(
						(Integer) entry.getValue());

				// ImageSpan draws within the drawable's bounds, so the bounds are set to its
				// intrinsic size.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				ss.setSpan(span, input.indexOf(key, start),
						input.indexOf(key, start) + key.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				cinput = cinput.substring(cinput.indexOf(key) + key.length());
				start = input.indexOf(key, start) + key.length();
			}
		}

		return ss;
	}

	/**
	 * Only "1" to "4" get special names. Any other value gets the floor suffix, so "5" becomes
	 * "5楼".
	 */
	public static String getPostionAlias(String postion) {
		if ("1".equals(postion)) {
			return "楼主";
		} else if ("2".equals(postion)) {
			return "沙发";
		} else if ("3".equals(postion)) {
			return "板凳";
		} else if ("4".equals(postion)) {
			return "地板";
		} else {
			return postion + "楼";
		}

	}

	public static String fiterHtmlTag(String src, String tagName) {
		// Matches an opening tag with whitespace and then attributes, such as <img src="a"> for
		// "img". A bare <img> has no whitespace after the name and is not matched.
		final String regxp = "<\\s*" + tagName + "\\s+([^>]*)\\s*>";
		Pattern pattern = Pattern.compile(regxp);
		Matcher matcher = pattern.matcher(src);
		StringBuffer sb = new StringBuffer();
		boolean result1 = matcher.find();
		while (result1) {
			// The replacement contains no $ or backslash, so it is inserted literally.
			matcher.appendReplacement(sb, "[图片]");
			result1 = matcher.find();
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	public static double Number2(double d) {
		// BigDecimal.valueOf works from the double's decimal string, so 2.345 rounds half up to
		// 2.35.
		BigDecimal bd = BigDecimal.valueOf(d).setScale(2,
				BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	public static String rateNum(double num) {
		// The pattern multiplies by 100, so 0.1234 becomes "12.34%". No integer digit is required,
		// so 0.005 becomes ".50%".
		DecimalFormat df1 = new DecimalFormat("##.00%");
		return df1.format(num);
	}
}
