/*
 * Tab-host counterpart of BaseCommonActivity. It caches the application object, finishes itself on
 * the logged-out broadcast, and calls the single hook preparedCreate after registering that
 * receiver. addTab builds a tab spec with a custom indicator view, and the tab's content is the
 * activity that the given intent starts.
 */
package com.jalrarix.core.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.jalrarix.core.application.BaseApplication;

/**
 * 选项卡界面基类：onCreate 里调用 preparedCreate
 */
@SuppressWarnings("deprecation")
public abstract class BaseTabActivity extends TabActivity {

	protected BaseApplication<?> mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the application class to extend BaseApplication.
		mApplication = (BaseApplication<?>) getApplication();
		registerReceiver(exitReceiver, new IntentFilter("com.jalrarix.core.action.LOGGED_OUT"));
		preparedCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate.
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}

	/** 退出应用（主界面的退出对话框发出 LOGGED_OUT）时关闭界面 */
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	protected abstract void preparedCreate(Bundle savedInstanceState);

	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	public void addTab(String tag, View indicator, Intent content) {
		// Each tag must identify the tab within this TabHost.
		getTabHost().addTab(getTabHost().newTabSpec(tag).setIndicator(indicator).setContent(content));
	}
}
