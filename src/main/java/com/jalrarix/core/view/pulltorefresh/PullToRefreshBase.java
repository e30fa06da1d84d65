/*
 * Vertical container holding a header, a list made by the subclass that fills the remaining
 * height, and a footer hidden until setHasMore(true). Releasing a drag of more than 60 dp down
 * while the list is at its top, or up while it is at its bottom, triggers the same refresh as
 * tapping the header or footer. That refresh shows progress and calls the listener, and
 * onRefreshComplete resets both header and footer. The footer refresh runs only while the footer
 * is visible.
 */
package com.jalrarix.core.view.pulltorefresh;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalrarix.core.R;

/**
 * 下拉刷新/上拉加载更多的列表容器：头部 + 列表 + 底部。
 * 在顶部下拉、在底部上拉，或点击头部/底部，都会通知 OnRefreshListener
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	public interface OnRefreshListener {
		/** 下拉刷新 */
		void onHeaderRefresh();

		/** 加载更多 */
		void onFooterRefresh();
	}

	protected T refreshableView;
	private View header, footer;
	private TextView headerText, headerTime, footerText;
	private OnRefreshListener listener;
	/**
	 * Y of the last ACTION_DOWN, compared with the position at ACTION_UP.
	 */
	private float downY;
	/**
	 * 60 dp in pixels, for example 180 px at density 3.
	 */
	private final float pullDistance;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		pullDistance = 60 * getResources().getDisplayMetrics().density;
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerTime = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		header.setOnClickListener(v -> headerRefresh());
		footer = inflater.inflate(R.layout.pull_to_item_footer, this, false);
		footerText = (TextView) footer.findViewById(R.id.more);
		footer.setOnClickListener(v -> footerRefresh());
		footer.setVisibility(GONE);
		// Called from this constructor, so fields a subclass sets in its own constructor are not
		// yet set inside createRefreshableView.
		refreshableView = createRefreshableView(context, attrs);
		addView(header);
		// Height 0 with weight 1 lets the list fill the space between header and footer.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footer);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public void setAdapter(ListAdapter adapter) {
		refreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		refreshableView.setOnItemClickListener(l);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
		refreshableView.setOnItemLongClickListener(l);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		listener = l;
	}

	/** 刷新/加载结束，恢复头部和底部 */
	public void onRefreshComplete(String lastUpdated) {
		header.findViewById(R.id.pull_to_refresh_progress).setVisibility(GONE);
		headerText.setText(R.string.pull_to_refresh_pull_label);
		headerTime.setText("最后更新：" + lastUpdated);
		headerTime.setVisibility(VISIBLE);
		footer.findViewById(R.id.more_progress).setVisibility(GONE);
		footerText.setText(R.string.text_more);
	}

	/** 以当前时间结束刷新 */
	public void onRefreshComplete() {
		// Uses a month-day hour:minute stamp of the current time.
		onRefreshComplete(DateFormat.format("MM-dd HH:mm", System.currentTimeMillis()).toString());
	}

	/** 是否还有下一页：决定是否显示“加载更多” */
	public void setHasMore(boolean more) {
		// Hiding the footer also blocks footerRefresh, which checks that the footer is visible.
		footer.setVisibility(more ? VISIBLE : GONE);
	}

	private void headerRefresh() {
		// Without a listener nothing changes. Each pull or tap calls the listener again, even
		// while a refresh is already showing.
		if (listener != null) {
			header.findViewById(R.id.pull_to_refresh_progress).setVisibility(VISIBLE);
			headerText.setText(R.string.pull_to_refresh_refreshing_label);
			listener.onHeaderRefresh();
		}
	}

	private void footerRefresh() {
		if (listener != null && footer.getVisibility() == VISIBLE) {
			footer.findViewById(R.id.more_progress).setVisibility(VISIBLE);
			footerText.setText(R.string.loading);
			listener.onFooterRefresh();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Tracking here sees the gesture even when the list consumes the events; every event is
		// still passed on to super.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dy = ev.getY() - downY;
			// canScrollVertically(-1) being false means the list is at its top. At density 3, a
			// release 200 px below the down point passes the 180 px threshold.
			if (dy > pullDistance && !refreshableView.canScrollVertically(-1)) {
				headerRefresh();
			} else if (dy < -pullDistance && !refreshableView.canScrollVertically(1)) {
				footerRefresh();
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
