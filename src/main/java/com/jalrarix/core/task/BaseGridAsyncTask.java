/*
 * Grid variant of the paged loading task; it only narrows the pull view to a PullToRefreshGridView
 * and passes everything else to BaseListAsyncTask.
 */
package com.jalrarix.core.task;

import android.content.Context;

import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.core.util.RefreshInfo;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshGridView;

/**
 * 网格分页加载任务，规则同 BaseListAsyncTask
 */
public abstract class BaseGridAsyncTask<T> extends BaseListAsyncTask<T> {

	public BaseGridAsyncTask(Context context, PullToRefreshGridView gridView, RefreshInfo listRefresh, BaseListAdapter<?> adapter) {
		super(context, gridView, listRefresh, adapter);
	}
}
