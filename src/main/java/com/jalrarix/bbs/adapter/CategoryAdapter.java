/*
 * Lists categories and paints blue the row whose position equals the selected index stored for
 * this adapter's module.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarix.bbs.model.Category;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;

/**
 * 分类列表适配器，高亮各模块当前选中的分类
 */
public class CategoryAdapter extends BaseListAdapter<Category> {

	/**
	 * Static, so each module's selection is shared by every CategoryAdapter instance and persists
	 * across screens. After changing one, notifyDataSetChanged is needed to move the highlight.
	 */
	public static int servicePhoneSelectedPositon, fleaSelectedPositon, preferentailSelectedPositon;

	private String module;

	public CategoryAdapter(Context context, String module) {
		super(context);
		this.module = module;
	}

	private int selected() {
		if ("service_phone".equals(module))
			return servicePhoneSelectedPositon;
		if ("flea".equals(module))
			return fleaSelectedPositon;
		if ("prefrential".equals(module))
			return preferentailSelectedPositon;
		// Any other module gets -1, which matches no position, so no row is highlighted.
		return -1;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_category, parent, false);
		((TextView) v.findViewById(R.id.cate_name)).setText(getItem(position).getcName());
		// Colour 0, which is transparent, is set explicitly so a recycled row that was highlighted
		// gets cleared.
		v.setBackgroundColor(position == selected() ? 0xFF046FB9 : 0);
		return v;
	}
}
