/*
 * Inflates the footer layout into this LinearLayout and switches its more_progress spinner on or
 * off.
 */
package com.jalrarix.core.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.jalrarix.core.R;

/**
 * 列表底部“更多”，加载时显示进度条
 */
public class ListFooterView extends LinearLayout {

	public ListFooterView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.pull_to_item_footer, this);
	}

	public void setPBVisible() {
		// The spinner is looked up by id again on each call.
		findViewById(R.id.more_progress).setVisibility(VISIBLE);
	}

	public void setPBGone() {
		findViewById(R.id.more_progress).setVisibility(GONE);
	}
}
