/*
 * Grid of face icons in which each item is a drawable resource id. Cells are plain ImageViews
 * created in code rather than inflated.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrarix.core.adapter.BaseListAdapter;

/**
 * 表情宫格适配器，数据为表情图片的资源 id
 */
public class FacesAdapter extends BaseListAdapter<Integer> {

	public FacesAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ImageView img = v == null ? new ImageView(context) : (ImageView) v;
		// 40 dp converted to pixels, e.g. 80 px at density 2.0.
		img.setMinimumHeight((int) (40 * context.getResources().getDisplayMetrics().density));
		img.setImageResource(getItem(position));
		return img;
	}
}
