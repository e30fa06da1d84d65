/*
 * Hosts two tabs, personal messages (MessageUserActivity) and system messages
 * (MessageSystemActivity), under a titled bar whose back button finishes the activity. An intent
 * with the CHANGE_TAB action opens the tab named by its tab_index extra; any other intent opens
 * the first tab. When the application reports it is not ready, onResume opens login on the first
 * resume and broadcasts a switch back to tab 0 on a later one.
 */
package com.jalrarix.bbs.ui.me;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.bbs.util.TabsUtil;
import com.jalrarix.core.activity.BaseTabActivity;
import com.jalrarix.whbbs.activity.R;

public class MessageActivity extends BaseTabActivity {
	private TabHost tabs;
	private TabWidget tabWidget;
	private TextView title;
	private Button top_back_btn;
	private BBSApplication hfbbs;
	/**
	 * Counts resumes since creation or the last reset; onResume uses it to tell a first visit from
	 * a return.
	 */
	private int resumeCount;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.home);
		hfbbs = (BBSApplication) getApplication();
		tabs = getTabHost();
		tabWidget = tabs.getTabWidget();
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.message_title_text);

		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);

		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent u = new Intent(this, MessageUserActivity.class);
		Intent s = new Intent(this, MessageSystemActivity.class);
		TabHost.TabSpec tabspec = tabs.newTabSpec("0").setContent(u);
		setCustomizedTabIndicator(tabspec, tabWidget, "个人消息", null);
		tabs.addTab(tabspec);
		TabHost.TabSpec tabspec2 = tabs.newTabSpec("1").setContent(s);
		setCustomizedTabIndicator(tabspec2, tabWidget, "系统消息", null);
		tabs.addTab(tabspec2);

		String action = getIntent().getAction();
		if ("com.jalrarix.core.action.CHANGE_TAB".equals(action)) {
			tabs.bringToFront();
			// A missing extra falls back to tab 0; indexes follow addTab order, so 1 is system
			// messages.
			int tab_index = getIntent().getIntExtra("tab_index", 0);
			tabs.setCurrentTab(tab_index);
		} else {
			tabs.setCurrentTab(0);
		}
	}

	private void setCustomizedTabIndicator(TabHost.TabSpec tabSpec,
			ViewGroup tabWidget, String lable, Drawable d) {
		View child = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator_view, tabWidget, false);
		child.findViewById(R.id.tab_cust).setBackgroundResource(
				R.drawable.ic_top_tab_selected);
		TextView tv = (TextView) child.findViewById(R.id.title);
		tv.setText(lable);

		TabsUtil.setTabIndicator(tabSpec, lable, null, child);
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeCount++;
		// e.g. count 1 opens login; if the user comes back still not ready, count 2 resets to 0
		// and tab 0 is requested by broadcast.
		if (!hfbbs.isReady()) {// 未就绪：首次进入时打开登录页，否则切回第一个标签
			if (resumeCount == 1) {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);// 标签页已打开登录页时不再叠一个
				startActivity(intent);
			} else {
				resumeCount = 0;
				Intent intent = new Intent("com.jalrarix.core.action.CHANGE_TAB");
				intent.putExtra("tab_index", 0);
				sendBroadcast(intent);
			}
		}
	}

	// 捕获按下键盘的动作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// Both branches return false and super is not called, so this activity never reports a key
		// as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && e.getRepeatCount() == 0) {
			return false;
		}
		return false;
	}

}
