/*
 * Sets a tab's indicator. Platforms older than DONUT get a title with an optional icon, and all
 * newer ones get the supplied custom view.
 */
package com.jalrarix.bbs.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TabHost;

public class TabsUtil {
	public static void setTabIndicator(TabHost.TabSpec tabSpec, String title,
			Drawable icon, View view) {
		// Build.VERSION.SDK is a string, so it is parsed to an integer before the comparison.
		if (new Integer(Build.VERSION.SDK) < Build.VERSION_CODES.DONUT) {
			if (icon != null) {
				tabSpec.setIndicator(title, icon);
			} else {
				tabSpec.setIndicator(title);
			}
		} else {
			tabSpec.setIndicator(view);
		}
	}
}
