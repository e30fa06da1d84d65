/*
 * Hosts the home screen's three tabs, each backed by its own activity launched through an Intent:
 * focus, hot and new threads. preparedCreate sets the layout and builds one TabSpec per activity.
 * Each spec gets a custom indicator view from setCustomizedTabIndicator and is then added to the
 * TabHost, so the tabs appear in the order they are added.
 */
package com.jalrarix.bbs.ui.index;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.util.TabsUtil;
import com.jalrarix.core.activity.BaseTabActivity;
import com.jalrarix.whbbs.activity.R;

// 首页的TabHost的容器
public class IndexActivity extends BaseTabActivity {

	private BBSApplication hfbbs;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.index);
		
		hfbbs = (BBSApplication) getApplication();
		
		final Intent intent0 = new Intent(IndexActivity.this,
				FocusActivity.class);
		final Intent intent1 = new Intent(IndexActivity.this,
				HotActivity.class);
		final Intent intent2 = new Intent(IndexActivity.this,
				NewActivity.class);

		TabHost tabs = getTabHost();
		final TabWidget tabWidget = tabs.getTabWidget();
		// The weight sum of 3 matches the three tabs added below, so their indicators share the
		// widget's width by their layout weights.
		tabWidget.setWeightSum(3);

		TabHost.TabSpec tabspec = tabs.newTabSpec("0").setContent(intent0);
		setCustomizedTabIndicator(tabspec, tabWidget, "茶坊聚焦", null);
		tabs.addTab(tabspec);
		tabspec = tabs.newTabSpec("1").setContent(intent1);
		setCustomizedTabIndicator(tabspec, tabWidget, "江城热点", null);
		tabs.addTab(tabspec);
		tabspec = tabs.newTabSpec("3").setContent(intent2);
		setCustomizedTabIndicator(tabspec, tabWidget, "茶坊新帖", null);
		tabs.addTab(tabspec);
	}

	/*
	 * 重写TabSpec的setTabIndicator，让其替换成我们自定义的TabIndicator
	 */
	private void setCustomizedTabIndicator(TabHost.TabSpec tabSpec,
			ViewGroup tabWidget, String title, Drawable icon) {
		// Inflating against the tab widget with attachToRoot false gives the view the widget's
		// layout parameters, while the TabHost attaches it when the tab is added.
		View tabIndicatorView = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator_view, tabWidget, false);
		tabIndicatorView.findViewById(R.id.tab_cust)
				.setBackgroundResource(R.drawable.ic_top_tab_selected);
		((TextView) tabIndicatorView.findViewById(R.id.title)).setText(title);
		((TextView) tabIndicatorView.findViewById(R.id.title)).setGravity(Gravity.CENTER);
		TabsUtil.setTabIndicator(tabSpec, title, null, tabIndicatorView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back-key branch is empty, so every key is reported as unhandled by returning false,
		// and the superclass handler is not called.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
