/*
 * Adds a two-item options menu on top of BaseCommonActivity. One item starts a manual UpgradeTask;
 * the other asks for confirmation, then broadcasts the logged-out action and finishes the hosting
 * screen.
 */
package com.jalrarix.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.jalrarix.core.R;
import com.jalrarix.core.task.UpgradeTask;
import com.jalrarix.core.view.ConfirmDialog;

/**
 * 带选项菜单（版本更新、退出）的界面基类
 */
public abstract class BaseMenuActivity extends BaseCommonActivity {

	private static final int MENU_UPGRADE = 1;
	private static final int MENU_EXIT = 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The order arguments 0 and 1 place the upgrade item before the exit item.
		menu.add(0, MENU_UPGRADE, 0, R.string.version_update_title);
		menu.add(0, MENU_EXIT, 1, R.string.dialog_button_exit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_UPGRADE) {
			// false marks a user-triggered check, so UpgradeTask also reports "already latest" and
			// failures.
			new UpgradeTask(this, false).execute();
		} else if (item.getItemId() == MENU_EXIT) {
			// 在选项卡里时关闭外层界面
			final Activity host = getParent() != null ? getParent() : this;
			new ConfirmDialog.Builder(this).setMessage(getString(R.string.confirm_exit_info))
					.setPositiveButton(getString(R.string.dialog_button_exit), (dialog, which) -> {
						dialog.dismiss();
						// Every live BaseCommonActivity and BaseTabActivity finishes itself on
						// this action.
						sendBroadcast(new Intent("com.jalrarix.core.action.LOGGED_OUT"));
						host.finish();
					}).setNegativeButton(getString(R.string.dialog_button_cancel), null).create().show();
		} else {
			// Unknown items go to the framework; handled items return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
