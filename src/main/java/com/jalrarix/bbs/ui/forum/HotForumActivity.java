/*
 * Shows a pull-to-refresh list of forums fetched with the type "hot", and opens ThreadsActivity
 * for the tapped forum. Header and footer pulls, each onResume and each logged-in broadcast all
 * start a GetForum task. Every task shares one RefreshInfo and one ForumAdapter with the list. The
 * task fetches in the background, and its onAfterRefresh replaces the adapter contents. The
 * receiver registered in preparedCreate is unregistered in onDestroy, so those two calls must stay
 * paired.
 */
package com.jalrarix.bbs.ui.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.ForumAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.util.TimeUtil;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.task.BaseListAsyncTask;
import com.jalrarix.core.util.RefreshInfo;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshBase;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshListView;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class HotForumActivity extends BaseCommonActivity {
	private PullToRefreshListView focuslist;
	/**
	 * One instance is passed to every GetForum task, so its refresh flag and page are shared state
	 * that each new task reads.
	 */
	private RefreshInfo refreshInfo;
	private ForumAdapter listAdapter;
	private int avgpage = 20;
	private BBSApplication hfbbs;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.focus);
		hfbbs = (BBSApplication) getApplication();
		// Registered here and removed in onDestroy; moving either call breaks the pairing and
		// leaks or double-unregisters the receiver.
		registerReceiver(mLoggedInReceiver, new IntentFilter("com.jalrarix.core.action.LOGGED_IN"));
		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		refreshInfo = new RefreshInfo();
		listAdapter = new ForumAdapter(HotForumActivity.this);
		focuslist.setAdapter(listAdapter);
		focuslist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onHeaderRefresh() {
				refreshDate();
			}

			@Override
			public void onFooterRefresh() {
				getmoreDate();
			}
		});
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(HotForumActivity.this, ThreadsActivity.class);
				// The adapter item is cast to Serializable because ThreadsActivity reads it back
				// with getSerializableExtra("forum").
				intent.putExtra("forum", (Serializable) listAdapter.getItem(position));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

	/**
	 * Sets the flag before starting the task, so the task sees refresh set to true when it runs.
	 */
	private void refreshDate() {
		refreshInfo.refresh = true;
		new GetForum(HotForumActivity.this, focuslist, refreshInfo, listAdapter).execute();
	}

	/**
	 * Same task as refreshDate with the flag cleared; onAfterRefresh still clears and refills the
	 * adapter whatever the flag says.
	 */
	private void getmoreDate() {
		refreshInfo.refresh = false;
		new GetForum(HotForumActivity.this, focuslist, refreshInfo, listAdapter).execute();
	}

	private class GetForum extends BaseListAsyncTask<Forum> {

		public GetForum(Context context, PullToRefreshListView listView, RefreshInfo listRefresh, BaseListAdapter adapter) {
			super(context, listView, listRefresh, adapter);
		}

		/**
		 * A null list keeps the current rows and shows the load-error toast; otherwise the rows
		 * are swapped for the new list. Both paths stamp the header with the current time and then
		 * hand the list on to the base task.
		 */
		@Override
		protected void onAfterRefresh(List<Forum> list) {
			if (list == null) {
				Toast.makeText(HotForumActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
			} else {
				listAdapter.clear();
				listAdapter.addAll(list);
				listAdapter.notifyDataSetChanged();
			}
			// Ends the pull animation in both cases, so a failed load does not leave the list
			// spinning.
			focuslist.onRefreshComplete(TimeUtil.toDateAndTime(new Date().getTime()));
			super.onAfterRefresh(list);
		}

		@Override
		public List<Forum> onDoInBackgroup() throws NetworkUnavailableException, HtppApiException, HttpParseException {
			try {
				// The API takes a page one lower than RefreshInfo.page, so page 1 asks for page 0.
				return HotForumActivity.this.hfbbs.getApi().getForumByType("hot", listRefresh.page - 1);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after one of the three caught exceptions; the null then takes the toast
			// branch in onAfterRefresh.
			return null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first load happens here rather than in preparedCreate, and returning to the screen
		// reloads the list.
		refreshDate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
		}
		return false;
	}

	private BroadcastReceiver mLoggedInReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshDate();

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in preparedCreate.
		unregisterReceiver(mLoggedInReceiver);
	}

}
