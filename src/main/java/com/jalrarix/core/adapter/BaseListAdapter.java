/*
 * Adapter base that keeps its rows in an internal list and uses positions as item ids. Attached
 * views are refreshed whenever rows are cleared or appended, and subclasses supply only getView.
 */
package com.jalrarix.core.adapter;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * 列表适配器基类，持有数据列表，子类只需实现 getView
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected List<T> list = new ArrayList<T>();

	public BaseListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	/**
	 * A null list adds no rows but still calls notifyDataSetChanged.
	 */
	public void addAll(List<T> data) {
		if (data != null) {
			list.addAll(data);
		}
		notifyDataSetChanged();
	}
}
