package com.jalrarix.bbs.ui.thread;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.ThreadAdapter;
import com.jalrarix.bbs.api.HttpApi;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.model.Thread;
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
import java.util.List;

import org.json.JSONException;

/**
 * 版块的主题列表（ThreadsActivity 的标签页）
 */
public class ThreadlistActivity extends BaseCommonActivity {
	/**
	 * Set from the "forum" extra. getThreads dereferences it, so that extra is required.
	 */
	protected Forum forum;
	private PullToRefreshListView focuslist;
	private RefreshInfo refreshInfo;
	private ThreadAdapter listAdapter;
	private BBSApplication hfbbs;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.focus);
		hfbbs = (BBSApplication) getApplication();
		forum = (Forum) getIntent().getSerializableExtra("forum");
		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		refreshInfo = new RefreshInfo();
		listAdapter = new ThreadAdapter(this);
		focuslist.setAdapter(listAdapter);
		focuslist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onHeaderRefresh() {
				loadDate(true);
			}

			@Override
			public void onFooterRefresh() {
				loadDate(false);
			}
		});
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Thread thread = (Thread) listAdapter.getItem(position);
				// Opening is allowed when the user's power is equal to or higher than the thread's
				// power.
				if (hfbbs.getCurrentUser().getPower() >= thread.getPower()) {
					Intent intent = new Intent(ThreadlistActivity.this, PostActivity.class);
					intent.putExtra("thread", thread);
					startActivity(intent);
				} else {
					Toast.makeText(ThreadlistActivity.this, "您的阅读权限不够", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The first load runs as a header refresh. All setup happens here, which is why initView
		// and initData are empty.
		loadDate(true);
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initData() {
	}

	/**
	 * refresh is true for pull-down and false for the footer. The flag is stored in the shared
	 * refreshInfo, which the task reads.
	 */
	private void loadDate(boolean refresh) {
		refreshInfo.refresh = refresh;
		new GetThread(this, focuslist, refreshInfo, listAdapter).execute();
	}

	/** 取一页主题（page 从 0 开始） */
	protected List<Thread> getThreads(HttpApi api, int page) throws JSONException, IOException {
		return api.getThread(forum.getFid(), page);
	}

	private class GetThread extends BaseListAsyncTask<Thread> {

		public GetThread(Context context, PullToRefreshListView listView, RefreshInfo listRefresh, BaseListAdapter adapter) {
			super(context, listView, listRefresh, adapter);
		}

		@Override
		protected void onAfterRefresh(List<Thread> result) {
			// A null result means the load failed. The list keeps its old rows and a toast reports
			// the error.
			if (result == null) {
				Toast.makeText(ThreadlistActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
			} else {
				// The adapter is cleared before adding, so after every load it holds exactly the
				// rows returned.
				listAdapter.clear();
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}
			super.onAfterRefresh(result);
		}

		@Override
		public List<Thread> onDoInBackgroup() throws NetworkUnavailableException, HtppApiException, HttpParseException {
			try {
				// Converts listRefresh.page to the zero-based page that getThreads expects: page 1
				// becomes 0.
				return getThreads(hfbbs.getApi(), listRefresh.page - 1);
			} catch (JSONException e) {
				// JSON and IO errors are logged and turned into a null result, which
				// onAfterRefresh reports.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
