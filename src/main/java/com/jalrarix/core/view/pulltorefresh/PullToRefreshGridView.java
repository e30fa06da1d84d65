/*
 * Supplies the pull-to-refresh base with a GridView as its scrollable child, taking the column
 * count from the layout attributes.
 */
package com.jalrarix.core.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 可下拉刷新的 GridView，列数取布局的 android:numColumns（默认 3）
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView grid = new GridView(context);
		// numColumns is read from the Android namespace; a view built without attributes, or a
		// layout without that attribute, gets 3 columns.
		grid.setNumColumns(attrs == null ? 3 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "numColumns", 3));
		return grid;
	}
}
