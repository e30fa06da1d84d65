/*
 * Paged loader that shares a RefreshInfo with its caller. The page is set before the request so
 * onDoInBackgroup can read it, and a null result restores it so the same page is asked for again.
 * Checked errors become a toast, the adapter's current rows are passed on, and onAfterRefresh
 * judges from the row count whether more pages remain.
 */
package com.jalrarix.core.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jalrarix.core.R;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.util.RefreshInfo;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表加载任务：refresh 时回到第 1 页，否则加载下一页；
 * 加载更多时把新一页接在已有数据后面，交给 onAfterRefresh 的是目前为止的全部数据
 */
public abstract class BaseListAsyncTask<T> extends AsyncTask<Boolean, Void, List<T>> {

	protected Context context;
	protected RefreshInfo listRefresh;
	private PullToRefreshBase<?> pullView;
	private BaseListAdapter<?> adapter;
	/**
	 * The page before onPreExecute changed it, restored when the load returns null.
	 */
	private int oldPage;
	/**
	 * 0 means no error. It is set on the background thread and read in onPostExecute, which
	 * AsyncTask runs afterwards.
	 */
	private int errorResId;

	public BaseListAsyncTask(Context context) {
		// With no view or adapter, results pass through as returned while the page counter still
		// advances.
		this(context, null, new RefreshInfo(), null);
	}

	public BaseListAsyncTask(Context context, PullToRefreshBase<?> pullView, RefreshInfo listRefresh, BaseListAdapter<?> adapter) {
		this.context = context;
		this.pullView = pullView;
		this.listRefresh = listRefresh;
		this.adapter = adapter;
	}

	public abstract List<T> onDoInBackgroup() throws NetworkUnavailableException, HtppApiException, HttpParseException;

	@Override
	protected void onPreExecute() {
		if (listRefresh != null) {
			oldPage = listRefresh.page;
			// Example: page 2 becomes 3 when refresh is false, and 1 when it is true.
			listRefresh.page = listRefresh.refresh ? 1 : listRefresh.page + 1;
		}
	}

	@Override
	protected List<T> doInBackground(Boolean... params) {
		try {
			return onDoInBackgroup();
		} catch (NetworkUnavailableException e) {
			errorResId = R.string.text_network_unavailable;
		} catch (HttpParseException e) {
			errorResId = R.string.text_http_parse_error;
		} catch (HtppApiException e) {
			errorResId = R.string.text_http_request_error;
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<T> result) {
		List<T> list = result;
		if (errorResId != 0) {
			Toast.makeText(context, errorResId, Toast.LENGTH_SHORT).show();
			list = loaded();
		} else if (result != null && listRefresh != null && !listRefresh.refresh && adapter != null) {
			list = loaded();
			list.addAll(result);
		}
		// Also applies when a subclass returns null without throwing.
		if (result == null && listRefresh != null) {
			listRefresh.page = oldPage;
		}
		onAfterRefresh(list);
	}

	/** 适配器里已加载的数据 */
	@SuppressWarnings("unchecked")
	private List<T> loaded() {
		if (adapter == null) {
			return null;
		}
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < adapter.getCount(); i++) {
			list.add((T) adapter.getItem(i));
		}
		return list;
	}

	/** 结束下拉刷新，并按已加载条数决定是否还能加载更多 */
	protected void onAfterRefresh(List<T> list) {
		if (pullView != null) {
			pullView.onRefreshComplete();
			if (list != null && listRefresh != null) {
				// Example: with avgpage 10 on page 3, at least 30 rows means more may follow; 25
				// rows marks a short last page.
				pullView.setHasMore(list.size() >= listRefresh.page * listRefresh.avgpage);
			}
		}
	}
}
