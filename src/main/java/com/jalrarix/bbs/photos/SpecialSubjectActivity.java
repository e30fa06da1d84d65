/*
 * Lists special events in a pull-to-refresh list backed by SpecialSubjectAdapter, and opens
 * SpecialDetailActivity for the tapped event, passing its activeid. All setup, including the first
 * load, happens in preparedCreate, and the initView and initData hooks are left empty. Each load
 * runs getAllSpecialList, whose result replaces the adapter's contents.
 */
package com.jalrarix.bbs.photos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.SpecialSubjectAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Subject;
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
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * <p>@Description:绅士活动列表 </p>
 */
public class SpecialSubjectActivity extends BaseCommonActivity {
	private PullToRefreshListView SubjectList;
	private SpecialSubjectAdapter listAdapter;
	private RefreshInfo refreshInfo;
	// 分页大小
	private int avgpage = 20;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.subject_list);
		SubjectList = (PullToRefreshListView) findViewById(R.id.focus_list);
		refreshInfo = new RefreshInfo();
		listAdapter = new SpecialSubjectAdapter(this);
		SubjectList.setAdapter(listAdapter);
		// Pulling down reloads the list and pulling up asks for the next page; both go through the
		// shared refreshInfo.
		SubjectList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					// 下拉刷新
					public void onHeaderRefresh() {
						refreshData();
					}

					// 上拉取更多
					public void onFooterRefresh() {
						getMoreData();
					}

				});
		SubjectList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					// SpecialDetailActivity reads the activeid extra to load that event's pictures
					// and description.
					public void onItemClick(AdapterView<?> arg0, View v,
							int position, long id) {
						Intent intent = new Intent(SpecialSubjectActivity.this,
								SpecialDetailActivity.class);
						intent.putExtra(
								"activeid",
								((Subject) listAdapter.getItem(position))
										.getActiveid());
						startActivity(intent);
					}

				});
		refreshData();
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

	/**
	 * 刷新数据
	 */
	private void refreshData() {
		// refresh set to true marks a reload; the base task reads the page number from
		// refreshInfo.
		refreshInfo.refresh = true;
		new getAllSpecialList(this, SubjectList, refreshInfo, listAdapter)
				.execute();
	}

	/**
	 * 获取更多数据
	 */
	private void getMoreData() {
		// refresh set to false marks a next-page load for the base task.
		refreshInfo.refresh = false;
		new getAllSpecialList(this, SubjectList, refreshInfo, listAdapter)
				.execute();
	}

	/**
	 * getAllSpecialList. <br>
	 * 类功能描述:获取所有绅士活动的列表
	 */
	private class getAllSpecialList extends BaseListAsyncTask<Subject> {

		public getAllSpecialList(Context context, PullToRefreshListView listView, RefreshInfo listRefresh,
				BaseListAdapter<?> adapter) {
			super(context, listView, listRefresh, adapter);
		}

		@Override
		public List<Subject> onDoInBackgroup()
				throws NetworkUnavailableException, HtppApiException,
				HttpParseException {
			try {
				// The page is shifted down by one before the request, so page 2 becomes 1. The
				// listed checked errors are printed and turned into a null result.
				return ((BBSApplication) getApplication()).getApi()
						.getAllSpecialList(listRefresh.page - 1);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onAfterRefresh(List<Subject> list) {
			// On null the list keeps its old items and only a load-error toast appears. Otherwise
			// the returned list replaces the adapter's contents, for pull-up loads too.
			if (list == null) {
				Toast.makeText(SpecialSubjectActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				listAdapter.clear();
				listAdapter.addAll(list);
				listAdapter.notifyDataSetChanged();
			}
			// The refresh header is closed with the current time, formatted by TimeUtil, after
			// both success and failure.
			SubjectList.onRefreshComplete(TimeUtil.toDateAndTime(new Date()
					.getTime()));
			super.onAfterRefresh(list);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns false for every key without calling the superclass method, so no key is handled
	 * here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
		}
		return false;
	}

}
