/*
 * Fetches the newest version through the application's API in the background, then compares it on
 * the main thread with the installed version name. A newer version opens a dialog whose confirm
 * button views the download URL. Nothing is shown for a finishing activity.
 */
package com.jalrarix.core.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jalrarix.core.R;
import com.jalrarix.core.application.BaseApplication;
import com.jalrarix.core.bean.VersionInfo;
import com.jalrarix.core.view.ConfirmDialog;

/**
 * 检查新版本：有新版本时提示下载；auto 为 true（启动时自动检查）时不提示“已是最新”和失败
 */
public class UpgradeTask extends AsyncTask<Void, Void, VersionInfo> {

	private Context context;
	private boolean auto;
	private BaseApplication<?> app;

	public UpgradeTask(Context context, boolean auto) {
		this.context = context;
		this.auto = auto;
		// The application context must be a BaseApplication, whose API provides getAppNewVersion.
		this.app = (BaseApplication<?>) context.getApplicationContext();
	}

	@Override
	protected VersionInfo doInBackground(Void... params) {
		return app.getApi().getAppNewVersion();
	}

	@Override
	protected void onPostExecute(final VersionInfo info) {
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		if (info == null || info.getVersion() == null) {
			if (!auto) {
				Toast.makeText(context, R.string.version_network_disconnection, Toast.LENGTH_SHORT).show();
			}
		} else if (compare(info.getVersion(), String.valueOf(app.getVersion())) > 0) {
			// Release notes go on their own line below the version message, or are left out when
			// absent.
			String desc = info.getDesc() == null ? "" : "\n" + info.getDesc();
			new ConfirmDialog.Builder(context).setTitle(R.string.version_update_title)
					.setMessage(context.getString(R.string.version_update_newver, info.getVersion()) + desc)
					.setPositiveButton(context.getString(R.string.version_update_immediately), (dialog, which) -> {
						dialog.dismiss();
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl())));
					}).setNegativeButton(context.getString(R.string.version_cancel), null).create().show();
		} else if (!auto) {
			Toast.makeText(context, R.string.version_current_is_newset, Toast.LENGTH_SHORT).show();
		}
	}

	/** 按“.”分段逐段比较数字版本号 */
	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Example: 1.10 against 1.9 gives 10 - 9 = 1, so 1.10 is newer; 1.0 against 1 is equal
			// because the missing part counts as 0.
			int d = part(x, i) - part(y, i);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			// Non-numeric parts such as "2b" count as 0.
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
