/*
 * Small UI helpers: a check over running tasks, toast variants, a confirm dialog built on
 * ConfirmDialog, and a dial helper that splits several numbers and lets the user choose one before
 * the dial screen opens.
 */
package com.jalrarix.core.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.jalrarix.core.R;
import com.jalrarix.core.inter.DialogOnPositiveListener;
import com.jalrarix.core.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 界面相关的小工具：提示、确认框、拨号
 */
public class ActivityUtil {

	/** 指定的界面是否在本应用运行中的任务里 */
	public static boolean isAppOnForeground(Context context, String activityClassName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans up to 100 tasks and matches the class name against each task's base or top
		// activity. On newer platforms getRunningTasks returns only the caller's own tasks.
		for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(100)) {
			if ((task.baseActivity != null && activityClassName.equals(task.baseActivity.getClassName()))
					|| (task.topActivity != null && activityClassName.equals(task.topActivity.getClassName()))) {
				return true;
			}
		}
		return false;
	}

	/** 屏幕中间显示的长提示 */
	public static void showToastView(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		// Centres the toast on screen instead of using the default bottom position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/** 确认框，点“确定”回调 listener */
	public static void showConfrimDialog(Context context, int msgResId, final DialogOnPositiveListener listener) {
		new ConfirmDialog.Builder(context).setMessage(context.getString(msgResId))
				.setPositiveButton(context.getString(R.string.dialog_button_ok), (dialog, which) -> {
					dialog.dismiss();
					listener.onPositive(dialog);
				}).setNegativeButton(context.getString(R.string.dialog_button_cancel), null).create().show();
	}

	/** 拨号：tel 里有多个号码（以 sep 分隔）时先让用户选一个 */
	public static void toDial(final Context context, String tel, String sep) {
		if (TextUtils.isEmpty(tel)) {
			return;
		}
		List<String> list = new ArrayList<String>();
		// An empty separator makes the whole string one number. Pattern.quote treats sep
		// literally, so "|" or "." split as plain text. "123, ,456" with "," gives 123 and 456.
		for (String s : TextUtils.isEmpty(sep) ? new String[] { tel } : tel.split(Pattern.quote(sep))) {
			if (s.trim().length() > 0) {
				list.add(s.trim());
			}
		}
		final String[] numbers = list.toArray(new String[0]);
		// If no numbers remain after trimming, for example input made only of separators and
		// spaces, nothing happens.
		if (numbers.length == 1) {
			dial(context, numbers[0]);
		} else if (numbers.length > 1) {
			new AlertDialog.Builder(context).setTitle(R.string.dial_tel)
					.setItems(numbers, (dialog, which) -> dial(context, numbers[which])).show();
		}
	}

	private static void dial(Context context, String number) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}
}
