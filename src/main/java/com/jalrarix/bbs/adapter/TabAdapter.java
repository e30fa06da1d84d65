/*
 * Grid of tag choices: each Atlas cell shows its tagname in a recycled item layout.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarix.bbs.model.Atlas;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;

/**
 * 图集标签选择弹窗的宫格适配器
 */
public class TabAdapter extends BaseListAdapter<Atlas> {

	public TabAdapter(Context context, int size, String from) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_girdview_tab_choice, parent, false);
		((TextView) v.findViewById(R.id.txt_tab)).setText(getItem(position).getTagname());
		return v;
	}
}
