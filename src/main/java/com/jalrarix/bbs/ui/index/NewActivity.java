/*
 * Shows a pull-to-refresh list of the newest forum threads and opens a thread when the reader's
 * power allows it. Pulling the header reloads the list and pulling the footer loads more. Both set
 * the shared RefreshInfo flag and start a GetThread task, which fetches the "new" thread list in
 * the background and hands the result to the adapter. preparedCreate wires the listeners and
 * triggers the first load itself.
 */
package com.jalrarix.bbs.ui.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.ThreadAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.ui.post.PostActivity;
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
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 最新
 * 
 * 
 */
public class NewActivity extends BaseCommonActivity {
	// 上拉列表
	private PullToRefreshListView focuslist;

	private ThreadAdapter listAdapter;
	private BBSApplication bbsApp;
	/**
	 * Shared with each GetThread task: refresh is true for a header reload and false for a footer
	 * load, and page is read when the request is built.
	 */
	private RefreshInfo refreshInfo;
	private int avgpage = 20;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.focus);
		bbsApp = (BBSApplication) mApplication;
		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		refreshInfo = new RefreshInfo();
		listAdapter = new ThreadAdapter(NewActivity.this);
		focuslist.setAdapter(listAdapter);
		focuslist
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					public void onHeaderRefresh() {
						refreshDate();
					}

					public void onFooterRefresh() {
						getmoreDate();
					}
				});
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Opens the thread only when the current user's power is at least the thread's
				// power. For example, a user with power 10 can open a thread requiring 10 but gets
				// the toast for one requiring 20.
				if (bbsApp.getCurrentUser().getPower() >= ((com.jalrarix.bbs.model.Thread) listAdapter.getItem(
						position)).getPower()) {
					Intent intent = new Intent(NewActivity.this,
							PostActivity.class);
					// The thread object itself is passed as a Serializable extra under the key
					// "thread".
					intent.putExtra("thread", (Serializable) listAdapter.getItem(position));
					startActivity(intent);

				} else {
					Toast.makeText(NewActivity.this, "您的阅读权限不够",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		// Loads the first page as soon as the list is set up, without waiting for a pull.
		refreshDate();
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

	private void refreshDate() {
		refreshInfo.refresh = true;
		new GetThread(NewActivity.this, focuslist, refreshInfo, listAdapter)
				.execute();
	}

	private void getmoreDate() {
		refreshInfo.refresh = false;
		new GetThread(NewActivity.this, focuslist, refreshInfo, listAdapter)
				.execute();
	}

	// 获取帖子的
	private class GetThread extends BaseListAsyncTask<com.jalrarix.bbs.model.Thread> {

		public GetThread(Context context, PullToRefreshListView listView,
				RefreshInfo listRefresh, BaseListAdapter listAdapter) {
			super(context, listView, listRefresh, listAdapter);
		}

		@Override
		protected void onAfterRefresh(List<com.jalrarix.bbs.model.Thread> result) {
			// A null result means the request ended in one of the exceptions caught in
			// onDoInBackgroup. A non-null result replaces the adapter's whole contents, for footer
			// loads as well as header reloads.
			if (result == null) {
				Toast.makeText(NewActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				listAdapter.clear();
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}
			super.onAfterRefresh(result);
		}

		@Override
		public List<com.jalrarix.bbs.model.Thread> onDoInBackgroup() throws NetworkUnavailableException, HtppApiException, HttpParseException {
			try {
				// The request uses one less than the page in RefreshInfo, so page 1 is requested
				// as index 0.
				return bbsApp.getApi().getThreadByType("new", listRefresh.page - 1);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Protocol, JSON and I/O errors are only printed and end here as null. Network, API
			// and parse exceptions are declared and left to the base task.
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

		}

		return false;
	}

}
