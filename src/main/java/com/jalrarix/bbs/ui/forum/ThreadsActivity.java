/*
 * Hosts one forum's tabs: a thread list, a sub-forum list added only when the forum has children,
 * and a pinned-thread list. Each tab gets its own intent carrying the same "forum" extra. The
 * header shows the forum name and has a back button and a write button. The write button checks
 * the current user before opening WriteActivity. The tab opened first comes from a "tab_index"
 * extra when the intent action is CHANGE_TAB; otherwise it depends on whether the forum has
 * children.
 */
package com.jalrarix.bbs.ui.forum;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.ui.post.WriteActivity;
import com.jalrarix.bbs.ui.thread.ThreadlistActivity;
import com.jalrarix.bbs.ui.thread.TopThreadActivity;
import com.jalrarix.bbs.util.TabsUtil;
import com.jalrarix.core.activity.BaseTabActivity;
import com.jalrarix.whbbs.activity.R;

public class ThreadsActivity extends BaseTabActivity {
	private Forum forum;
	private Button top_back_btn, write_btn;
	private BBSApplication hfbbs;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.home);
		hfbbs = (BBSApplication) getApplication();
		forum = (Forum) getIntent().getSerializableExtra("forum");
		TextView title = (TextView) findViewById(R.id.title);
		// The name goes through Html.fromHtml, so markup or entities in it are rendered, not shown
		// as raw text.
		title.setText(Html.fromHtml(forum.getName()));

		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		write_btn = (Button) findViewById(R.id.write_btn);
		write_btn.setVisibility(View.VISIBLE);
		write_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A user in group 8 whose ismobile value is not 1 gets the inactive-user toast and
				// no write screen; any other user goes on to WriteActivity with this forum.
				if (hfbbs.getCurrentUser().getGroupid() == 8 && hfbbs.getCurrentUser().getIsmobile() != 1) {
					Toast.makeText(ThreadsActivity.this, R.string.user_inactive_text, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(ThreadsActivity.this, WriteActivity.class);
					intent.putExtra("forum", forum);
					startActivity(intent);
				}
			}
		});
		Intent threadListIntent = new Intent(this, ThreadlistActivity.class);
		threadListIntent.putExtra("forum", forum);

		Intent subForumIntent = new Intent(this, SubForumActivity.class);
		subForumIntent.putExtra("forum", forum);

		Intent topThreadIntent = new Intent(this, TopThreadActivity.class);
		topThreadIntent.putExtra("forum", forum);

		final TabHost tabs = getTabHost();
		TabWidget tabWidget = tabs.getTabWidget();
		// The weight sum tracks the tab count: 2 for thread list and pinned tab, raised to 3 when
		// the sub-forum tab is added.
		tabWidget.setWeightSum(2f);

		// Tags are "0", "1" and "2", but tabs are later chosen by index. Without children, the
		// pinned tab sits at index 1 even though its tag is "2".
		TabHost.TabSpec thraedlistSpec = tabs.newTabSpec("0").setContent(threadListIntent);
		setCustomizedTabIndicator(thraedlistSpec, tabWidget, "主题列表", null);
		tabs.addTab(thraedlistSpec);
		if (forum.getHaschild() == 1) {
			tabWidget.setWeightSum(3f);
			TabHost.TabSpec subforumSpec = tabs.newTabSpec("1").setContent(subForumIntent);
			setCustomizedTabIndicator(subforumSpec, tabWidget, "子版块", null);
			tabs.addTab(subforumSpec);
		}
		TabHost.TabSpec topthreadSpec = tabs.newTabSpec("2").setContent(topThreadIntent);
		setCustomizedTabIndicator(topthreadSpec, tabWidget, "置顶贴", null);
		tabs.addTab(topthreadSpec);

		final String action = getIntent().getAction();
		if ("com.jalrarix.core.action.CHANGE_TAB".equals(action)) {
			tabs.bringToFront();
			int index = getIntent().getIntExtra("tab_index", 0);
			// The index is used as given, with a default of 0. For example, index 1 opens the
			// sub-forum tab when the forum has children, and the pinned tab when it does not.
			tabs.setCurrentTab(index);
		} else {
			if (forum.getHaschild() == 1) {
				// With children, index 1 is the sub-forum tab, so child forums show first;
				// otherwise the thread list at index 0 shows.
				tabs.setCurrentTab(1);
			} else {
				tabs.setCurrentTab(0);
			}
		}
	}

	/**
	 * Builds a custom indicator view for the tab and passes it, with the title, to
	 * TabsUtil.setTabIndicator; the image argument is not used.
	 */
	private void setCustomizedTabIndicator(TabHost.TabSpec spec, ViewGroup tabWidget, String title, Drawable image) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated with attachToRoot set to false, so the view is only parented by the tab widget
		// when the spec is added.
		View tabIndicatorView = inflater.inflate(R.layout.tab_indicator_view, tabWidget, false);
		View bckView = tabIndicatorView.findViewById(R.id.tab_cust);
		bckView.setBackgroundResource(R.drawable.ic_top_tab_selected);

		TextView titleView = (TextView) tabIndicatorView.findViewById(R.id.title);
		titleView.setText(title);
		TabsUtil.setTabIndicator(spec, title, null, tabIndicatorView);
	}
}
