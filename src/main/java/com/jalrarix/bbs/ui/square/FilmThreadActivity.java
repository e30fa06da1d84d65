/*
 * Lists film-type forum threads in a pull-to-refresh list. A tapped thread opens in PostActivity
 * when the current user's power is high enough. Pulling the header calls refreshDate and pulling
 * the footer calls getmoreDate. Both set the flag on one shared RefreshInfo and start a GetThread
 * task. That task fetches a page from the API in the background, and its completion step replaces
 * the adapter's rows. The first load starts at the end of preparedCreate.
 */
package com.jalrarix.bbs.ui.square;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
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

public class FilmThreadActivity extends BaseCommonActivity {
	private BBSApplication hfbbs;
	private PullToRefreshListView focuslist;
	private ThreadAdapter listAdapter;

	private int avgpage = 20; // page size

	/**
	 * Every GetThread task shares this object. Its refresh flag is set just before each task
	 * starts, and its page value picks the page the API is asked for.
	 */
	private RefreshInfo refreshInfo;

	private Button top_back_btn;
	private TextView top_nav_title;
	private View cate_search_toolbar;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		
		
		setContentView(R.layout.local_discount);
		hfbbs = (BBSApplication) getApplication();
		refreshInfo = new RefreshInfo();
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText("观影指南");
		
		cate_search_toolbar=findViewById(R.id.cate_search_toolbar);
		// The category and search toolbar from the shared layout is hidden, since this screen
		// lists only one fixed thread type.
		cate_search_toolbar.setVisibility(View.GONE);

		focuslist = (PullToRefreshListView) findViewById(R.id.flea_list);
		listAdapter = new ThreadAdapter(this);
		focuslist.setAdapter(listAdapter);
		focuslist
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onHeaderRefresh() {
						refreshDate();
					}

					@Override
					public void onFooterRefresh() {
						getmoreDate();
					}
				});
		focuslist
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The item opens only if the user's power is at least the thread's power.
						// For example, user power 10 against a thread needing 20 shows the
						// not-enough-permission toast instead. The item is cast to Thread and
						// passed as the Serializable extra "thread".
						if (hfbbs.getCurrentUser().getPower() >= ((com.jalrarix.bbs.model.Thread) listAdapter.getItem(position)).getPower()) {
							Intent intent = new Intent(FilmThreadActivity.this,PostActivity.class);
							intent.putExtra("thread", (Serializable) listAdapter.getItem(position));
							startActivity(intent);
						}else {
							Toast.makeText(FilmThreadActivity.this, "您的阅读权限不够", Toast.LENGTH_SHORT).show();
						}
					}
				});

		refreshDate();

	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initData() {
	}

	/**
	 * Each call builds and starts a new task, so two quick pulls run two tasks against the same
	 * RefreshInfo and adapter.
	 */
	private void refreshDate() {

		refreshInfo.refresh = true;
		new GetThread(this, focuslist, refreshInfo, listAdapter).execute();

	}

	private void getmoreDate() {
		refreshInfo.refresh = false;
		new GetThread(this, focuslist, refreshInfo, listAdapter).execute();

	}

	private class GetThread extends
			BaseListAsyncTask<com.jalrarix.bbs.model.Thread> {

		public GetThread(Context context, PullToRefreshListView listView,
				RefreshInfo listRefresh, BaseListAdapter adapter) {
			super(context, listView, listRefresh, adapter);
		}

		@Override
		protected void onAfterRefresh(
				List<com.jalrarix.bbs.model.Thread> result) {
			// A null result means the API call failed or threw one of the exceptions caught below.
			// The old rows stay and a load-error toast is shown. Any non-null result, including
			// one from a footer load, replaces all rows rather than appending.
			if (result == null) {
				Toast.makeText(FilmThreadActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
			} else {
				listAdapter.clear();
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}
			// Stops the pull animation and labels it with the current time as formatted by
			// TimeUtil. This runs on both success and failure.
			focuslist.onRefreshComplete(TimeUtil.toDateAndTime(new Date()
					.getTime()));
			super.onAfterRefresh(result);
		}

		@Override
		public List<com.jalrarix.bbs.model.Thread> onDoInBackgroup()
				throws NetworkUnavailableException, HtppApiException,
				HttpParseException {
			List<com.jalrarix.bbs.model.Thread> items = null;
			try {
				// The API takes a page index one lower than listRefresh.page, so page 1 requests
				// index 0. Client-protocol, JSON and IO exceptions are printed and leave items
				// null.
				items = hfbbs.getApi().getThreadByType("film",(listRefresh.page-1));
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return items;
		}

	}

}
