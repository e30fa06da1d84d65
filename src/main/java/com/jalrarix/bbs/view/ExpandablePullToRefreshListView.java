package com.jalrarix.bbs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * 下拉刷新的可展开列表，用法同 PullToRefreshListView
 */
public class ExpandablePullToRefreshListView extends ExpandableListView {
	/**
	 * Uses the same package-private Header class as PullToRefreshListView.
	 */
	private final PullToRefreshListView.Header mHeader;

	public ExpandablePullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new PullToRefreshListView.Header(context);
		// Added in the constructor, before any adapter is set, so the header is always position 0.
		addHeaderView(mHeader);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mHeader.listener = listener;
	}

	public void prepareForRefresh() {
		mHeader.prepare();
	}

	public void onRefreshComplete(CharSequence lastUpdated) {
		mHeader.complete(lastUpdated);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The header sees every touch but never consumes it, so normal scrolling continues.
		mHeader.onTouch(this, ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// A tap on position 0 triggers a refresh and is reported as handled.
		return position == 0 ? mHeader.refresh() : super.performItemClick(view, position, id);
	}

	/**
	 * Adds nothing to onRefresh. It lets callers name the listener by this class.
	 */
	public interface OnRefreshListener extends PullToRefreshListView.OnRefreshListener {
	}
}
