/*
 * Shows a pull-to-refresh grid of Atlas items fetched by a background task that calls the
 * application's API with the current tag id and a page number. A pull on the header reloads, a
 * pull on the footer asks for more, and two broadcast receivers also trigger reloads, one of them
 * switching the tag first. All loads share one RefreshInfo whose refresh flag is set just before
 * each task starts. When a result arrives, the grid, the retry text and the empty-list text are
 * shown or hidden to match it. Tapping an item opens AtlasDetailActivity with that item's content
 * id.
 */
package com.jalrarix.bbs.photos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.PhotoAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Atlas;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.task.BaseGridAsyncTask;
import com.jalrarix.core.util.RefreshInfo;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshBase;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshGridView;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class AtlasActivity extends BaseCommonActivity {

	private TextView reply_click, no_atlas;
	private PhotoAdapter photo_Adapter;
	private List<String> mList = null;
	private RefreshInfo refreshInfo;
	private PullToRefreshGridView mPullRefreshGridView;
	private BBSApplication hfbbs;
	/**
	 * Static, so one map is shared by every instance and outlives any single activity.
	 */
	public static Map<String, Bitmap> gridviewBitmapCaches = new HashMap<String, Bitmap>();
	/**
	 * Given to PhotoAdapter; message code 0 only logs the no_atlas view, and any other code is
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				CorePreferences.DEBUG("no_atlas++++"
						+ String.valueOf(no_atlas));
				break;
			}
		}
	};
	// 添加标签广播
	public BroadcastReceiver AtlasrefershReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			tagid = intent.getStringExtra("tagId");
			tagName = intent.getStringExtra("tagName");
			photo_Adapter.clear();
			refreshDate();
		}
	};
	
	/**
	 * Reloads with whatever tag is current, without clearing the adapter first.
	 */
	public BroadcastReceiver refershReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshDate();
		}
	};

	/**
	 * Stays null until the first tag broadcast, so the initial load sends a null tag to the API.
	 */
	private String tagid;
	private String tagName;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.atlas_layout);
		hfbbs = (BBSApplication) getApplication();
		// Both receivers are registered here and unregistered in onDestroy; removing either side
		// would leave them unbalanced.
		registerReceiver(AtlasrefershReceiver, new IntentFilter(
				"com.jalrarix.bbs.action.AtlasrefershReceiver"));
		registerReceiver(refershReceiver, new IntentFilter(
				"com.jalrarix.bbs.action.refreshatlas"));
	}

	@Override
	protected void initView() {
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		reply_click = (TextView) findViewById(R.id.reply_click);
		no_atlas = (TextView) findViewById(R.id.no_atlas);
	}

	@Override
	protected void initData() {
		refreshInfo = new RefreshInfo();
		refreshInfo.setAvgpage(30);
		// Must exist before refreshDate runs at the end of initData, because the task and the
		// receivers all use it.
		photo_Adapter = new PhotoAdapter(AtlasActivity.this, mHandler);
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onHeaderRefresh() {
						refreshDate();
					}

					@Override
					public void onFooterRefresh() {
						getMoreDate();
					}
				});
		mPullRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent = new Intent(AtlasActivity.this,
						AtlasDetailActivity.class);
				// Positions map straight to adapter items, which are cast to Atlas.
				intent.putExtra("contentid", ((Atlas) photo_Adapter.getItem(position)).getContentid());
				intent.putExtra("from", 0);
				startActivity(intent);
			}
		});
		reply_click.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sends the getTag broadcast and reloads at once with the current tagid, without
				// waiting for any reply.
				Intent intent = new Intent("com.jalrarix.bbs.action.getTag");
				sendBroadcast(intent);
				refreshDate();
			}
		});
		refreshDate();
	}

	/**
	 * Sets the shared flag before building the task, so the task sees refresh = true; getMoreDate
	 * does the same with false.
	 */
	private void refreshDate() {
		refreshInfo.refresh = true;
		new getAtlasList(this, mPullRefreshGridView, refreshInfo, photo_Adapter,tagid).execute();
	}

	private void getMoreDate() {
		refreshInfo.refresh = false;
		new getAtlasList(this, mPullRefreshGridView, refreshInfo, photo_Adapter,tagid).execute();
	}

	/**
	 * Captures tagId when it is built, so a tag change after execute does not affect a task that
	 * is already running.
	 */
	private class getAtlasList extends BaseGridAsyncTask<Atlas> {

		private String tagId;

		public getAtlasList(Context context, PullToRefreshGridView listView,
				RefreshInfo listRefresh, BaseListAdapter adapter,String tagId) {
			super(context, listView, listRefresh, adapter);
			this.tagId=tagId;
		}

		@Override
		protected void onAfterRefresh(List<Atlas> atlas) {

			// null means onDoInBackgroup caught an exception. In that case the grid is hidden and
			// the retry text is shown in its place.
			if (atlas == null) {
				Toast.makeText(AtlasActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
				photo_Adapter.clear();
				mPullRefreshGridView.setVisibility(View.GONE);
				reply_click.setVisibility(View.VISIBLE);
				reply_click.setText(R.string.atlas_reply_click);
			} else {
				// On every result, the adapter is cleared and refilled with the returned list,
				// then reattached to the grid.
				photo_Adapter.clear();
				photo_Adapter.addAll(atlas);
				mPullRefreshGridView.setAdapter(photo_Adapter);
				photo_Adapter.notifyDataSetChanged();
				reply_click.setVisibility(View.GONE);
				// An empty but successful result shows no_atlas instead of an empty grid.
				if (atlas.size() == 0) {
					no_atlas.setVisibility(View.VISIBLE);
					mPullRefreshGridView.setVisibility(View.GONE);
				} else {
					no_atlas.setVisibility(View.GONE);
					mPullRefreshGridView.setVisibility(View.VISIBLE);
				}
			}

			// The base class is called only after the views have been updated.
			super.onAfterRefresh(atlas);
		}

		@Override
		public List<Atlas> onDoInBackgroup() throws NetworkUnavailableException,
				HtppApiException, HttpParseException {
			try {
				// Shifts the page by one: page 1 is requested as 0, page 2 as 1.
				return hfbbs.getApi().getAtlasList(tagId, listRefresh.page - 1);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after one of the three caught exceptions; the null tells onAfterRefresh
			// that the load failed.
			return null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Returns false for every key and does not call super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

		}
		return false;
	}

	
	@Override
	protected void onDestroy() {
		// Receivers are removed before super.onDestroy, matching their registration in
		// preparedCreate.
		unregisterReceiver(AtlasrefershReceiver);
		unregisterReceiver(refershReceiver);
		super.onDestroy();
	}
}
