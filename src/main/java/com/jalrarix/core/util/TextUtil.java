/*
 * Shows or hides a TextView based on whether a separate value is present.
 */
package com.jalrarix.core.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * 文本工具
 */
public class TextUtil {

	/** value 为空时隐藏 tv,否则显示 text */
	public static void setNullText(String value, String text, TextView tv) {
		// The literal text "null" also counts as empty. When shown, the view displays text, not
		// value.
		if (TextUtils.isEmpty(value) || "null".equals(value)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(text);
			tv.setVisibility(View.VISIBLE);
		}
	}
}
