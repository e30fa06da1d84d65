/*
 * Callback for a dialog's confirm button, receiving the dialog it came from.
 */
package com.jalrarix.core.inter;

import android.content.DialogInterface;

/**
 * 对话框确定按钮回调
 */
public interface DialogOnPositiveListener {

	void onPositive(DialogInterface dialog);
}
