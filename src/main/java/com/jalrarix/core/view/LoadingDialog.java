/*
 * Dialog in the given theme that shows the dialog_loading layout with a message from a string
 * resource.
 */
package com.jalrarix.core.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jalrarix.core.R;

/**
 * 加载中对话框：转圈 + 提示文字
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme, int msgResId) {
		super(context, theme);
		setContentView(R.layout.dialog_loading);
		((TextView) findViewById(R.id.loading_text)).setText(msgResId);
	}
}
