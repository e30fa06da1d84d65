package com.jalrarix.bbs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新列表：第一行是刷新头，在顶部下拉松开或点击刷新头时回调 onRefresh
 */
public class PullToRefreshListView extends ListView {
	private final Header mHeader;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new Header(context);
		// Added in the constructor so the header is always the first row, position 0.
		addHeaderView(mHeader);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mHeader.listener = listener;
	}

	/** 显示"正在刷新" */
	public void prepareForRefresh() {
		mHeader.prepare();
	}

	/** 刷新结束，显示最近更新时间 */
	public void onRefreshComplete(CharSequence lastUpdated) {
		mHeader.complete(lastUpdated);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mHeader.onTouch(this, ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Tapping the header at position 0 starts a refresh.
		return position == 0 ? mHeader.refresh() : super.performItemClick(view, position, id);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** 刷新头，两种下拉刷新列表共用 */
	static class Header extends LinearLayout {
		OnRefreshListener listener;
		private final TextView mText, mUpdated;
		private final ProgressBar mProgress;
		/**
		 * While true, no second onRefresh fires. complete clears it.
		 */
		private boolean mRefreshing;
		/**
		 * -1 means no pull has started. A start point is recorded only while the list is at its
		 * top.
		 */
		private float mDownY = -1;

		Header(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			// 12 dp of padding in pixels, for example 24 px at density 2.0.
			int pad = (int) (12 * getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
			mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			mText = new TextView(context);
			mUpdated = new TextView(context);
			mUpdated.setPadding(pad, 0, 0, 0);
			mUpdated.setVisibility(GONE);
			addView(mProgress);
			addView(mText);
			addView(mUpdated);
			reset();
		}

		private void reset() {
			mRefreshing = false;
			mProgress.setVisibility(GONE);
			mText.setText("下拉刷新");
		}

		void prepare() {
			mRefreshing = true;
			mProgress.setVisibility(VISIBLE);
			mText.setText("正在刷新…");
		}

		void complete(CharSequence lastUpdated) {
			// A null time leaves the previous time on screen.
			if (lastUpdated != null) {
				mUpdated.setText("更新于 " + lastUpdated);
				mUpdated.setVisibility(VISIBLE);
			}
			reset();
		}

		/** 不在刷新中时开始刷新 */
		boolean refresh() {
			if (!mRefreshing) {
				prepare();
				if (listener != null)
					listener.onRefresh();
			}
			// Always true, so the click counts as handled even while a refresh is running.
			return true;
		}

		/** 列表在顶部时下拉超过刷新头高度，松开即刷新 */
		void onTouch(AbsListView list, MotionEvent ev) {
			// At top means the first row is visible and the header is not scrolled off.
			boolean top = list.getFirstVisiblePosition() == 0 && getTop() >= 0;
			// Uses the start point from before this event. The pull must exceed the header's
			// height, for example more than 48 px for a 48 px header.
			boolean pulled = mDownY >= 0 && ev.getY() - mDownY > getHeight();
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// The start is taken from the first down or move event while at the top, so a drag
				// that reaches the top mid-gesture counts from there.
				if (mDownY < 0 && top)
					mDownY = ev.getY();
				if (!mRefreshing)
					mText.setText(pulled ? "松开刷新" : "下拉刷新");
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDownY = -1;
				// A cancel never refreshes. Reset only happens when not refreshing, so "正在刷新…"
				// stays until complete.
				if (pulled && ev.getActionMasked() == MotionEvent.ACTION_UP)
					refresh();
				else if (!mRefreshing)
					reset();
			}
		}
	}
}
