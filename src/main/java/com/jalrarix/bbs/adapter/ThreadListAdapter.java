/*
 * Binds each Thread in the list to a row that shows its title, forum name, author and reply count.
 * The subject goes through Html.fromHtml, so any HTML markup in the title is shown as styled text
 * rather than as raw tags.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarix.bbs.model.Thread;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;

/**
 * 收藏帖子列表适配器
 */
public class ThreadListAdapter extends BaseListAdapter<Thread> {

	public ThreadListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A recycled row from the list is reused as it is, and a new row is inflated only when
		// none is passed in.
		if (v == null)
			v = inflater.inflate(R.layout.item_thread_list, parent, false);
		Thread t = getItem(position);
		((TextView) v.findViewById(R.id.thread_title)).setText(Html.fromHtml(t.getSubject()));
		((TextView) v.findViewById(R.id.thread_forum)).setText(t.getFname());
		((TextView) v.findViewById(R.id.author)).setText(t.getAuthor());
		((TextView) v.findViewById(R.id.reply_num)).setText(t.getReplies());
		return v;
	}
}
