/*
 * Shows the "event" threads in a pull-to-refresh list. A header pull calls refreshDate and a
 * footer pull calls getmoreDate. Both set the refresh flag on the shared RefreshInfo and start a
 * new GetThread, which loads a page from the application API in the background and then puts the
 * result into listAdapter. Tapping a row opens PostActivity with that row's item as the "thread"
 * extra.
 */
package com.jalrarix.bbs.ui.event;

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

public class EventActivity extends BaseCommonActivity {

	/**
	 * One instance is shared by every GetThread started here. Its refresh flag is set before each
	 * task starts, and the task reads its page.
	 */
	private RefreshInfo refreshInfo;
	private int avgpage =20;
	
	private PullToRefreshListView focuslist;
	private ThreadAdapter listAdapter;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.event);
		refreshInfo= new RefreshInfo();
		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		listAdapter = new ThreadAdapter(this, "event");
		focuslist.setAdapter(listAdapter);
		// A header pull reloads with refresh set to true, and a footer pull asks for more with
		// refresh set to false.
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
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent=new Intent(EventActivity.this,PostActivity.class);
				// The adapter item is cast to Serializable so it can travel in the Intent under
				// the key "thread".
				intent.putExtra("thread", (Serializable) listAdapter.getItem(position));
				startActivity(intent);
			}
		});
		// Loads the first content as soon as the views and listeners are wired.
		refreshDate();

	}

	@Override
	protected void initView() {
	
	}
	
	@Override
	protected void initData() {
		
	}
	
	private void refreshDate() {
		// The flag must be set before execute, because the new task is handed this same
		// RefreshInfo object.
		refreshInfo.refresh =true;
		new GetThread(this,focuslist,refreshInfo,listAdapter).execute();
	}

	
	private void getmoreDate() {
		refreshInfo.refresh =false;
		new GetThread(this,focuslist,refreshInfo,listAdapter).execute();
	}

	
	/**
	 * Returns false for every key and never calls super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

		}
		return false;
	}

	private class GetThread extends BaseListAsyncTask<com.jalrarix.bbs.model.Thread>{

		public GetThread(Context context, PullToRefreshListView listView,
				RefreshInfo listRefresh, BaseListAdapter listAdapter) {
			super(context, listView, listRefresh, listAdapter);
		}

		@Override
		protected void onAfterRefresh(List<com.jalrarix.bbs.model.Thread> result) {
			// A null result means the fetch failed, so the load-error toast is shown and the
			// adapter keeps its old rows.
			if (result == null) {
				Toast.makeText(EventActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// Clears the adapter and then adds the result, so the list shows exactly the
				// fetched rows.
				listAdapter.clear();
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}
			// The pull view is finished with the current time formatted by TimeUtil, whether or
			// not the load worked.
			focuslist.onRefreshComplete(TimeUtil.toDateAndTime(
					new Date().getTime()));
			super.onAfterRefresh(result);
		}

		@Override
		public List<com.jalrarix.bbs.model.Thread> onDoInBackgroup()
				throws NetworkUnavailableException, HtppApiException,
				HttpParseException {
			try {
				// The API is given page - 1, so a page of 1 requests index 0.
				return ((BBSApplication) getApplication()).getApi().getThreadByType("event",listRefresh.page-1);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Protocol, JSON and IO errors are only printed. The null return then reaches
			// onAfterRefresh as a failure.
			return null;
		}
	}
	

	
	
}
