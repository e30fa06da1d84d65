/*
 * Turns each received broadcast into a changeTab call on the TabChanger passed to the constructor.
 */
package com.jalrarix.core.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收切换标签页广播(com.jalrarix.core.action.CHANGE_TAB,extra tab_index)
 */
public class TabChangeReceiver extends BroadcastReceiver {

	private TabChanger changer;

	public TabChangeReceiver(TabChanger changer) {
		this.changer = changer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without a tab_index extra selects tab 0.
		changer.changeTab(intent.getIntExtra("tab_index", 0));
	}
}
