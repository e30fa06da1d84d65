/*
 * Updates the list footer and shows an empty-result notice after a page of data arrives.
 */
package com.jalrarix.core.util;

import android.content.Context;
import android.widget.Toast;

import com.jalrarix.core.R;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshListView;

import java.util.List;

/**
 * 列表相关的小工具
 */
public class ViewUtil {

	/** 一页加载完成后：不足整页时隐藏“加载更多”，没有数据时提示 */
	public static void onListDataComplete(Context context, List<?> list, RefreshInfo refreshInfo, BaseListAdapter<?> adapter,
			PullToRefreshListView listView) {
		// More pages are assumed while list holds at least page × avgpage items, so list must be
		// all the data loaded so far. With avgpage 20 on page 2, 40 items keeps the footer and 35
		// hides it; null also hides it.
		listView.setHasMore(list != null && list.size() >= refreshInfo.page * refreshInfo.avgpage);
		// Checks the adapter, not this page's list, so an empty later page shows no toast while
		// earlier rows remain.
		if (adapter.getCount() == 0) {
			Toast.makeText(context, R.string.text_no_result, Toast.LENGTH_SHORT).show();
		}
	}
}
