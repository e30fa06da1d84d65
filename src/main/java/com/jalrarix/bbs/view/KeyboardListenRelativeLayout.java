package com.jalrarix.bbs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 发帖页的根布局（原用于监听软键盘显示/隐藏，发帖页只用作普通布局）
 */
public class KeyboardListenRelativeLayout extends RelativeLayout {
	/**
	 * Behaves exactly like RelativeLayout. Only the XML-inflation constructor exists.
	 */
	public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
