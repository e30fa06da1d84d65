package com.jalrarix.core.activity;

import android.app.TabActivity;
import android.content.Intent;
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
		mApplication = (BaseApplication<?>) getApplication();
		preparedCreate(savedInstanceState);
	}

	protected abstract void preparedCreate(Bundle savedInstanceState);

	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	public void addTab(String tag, View indicator, Intent content) {
		getTabHost().addTab(getTabHost().newTabSpec(tag).setIndicator(indicator).setContent(content));
	}
}
