/*
 * Reuses AllForumAdapter's groups and header rows, but draws each child as a bare forum name in
 * the quick-post layout, without the favourite button.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.model.Group;
import com.jalrarix.whbbs.activity.R;

import java.util.List;

/**
 * 快速发帖：推荐版块、我的收藏两组，子项为可发帖的版块
 */
public class QuickPostAdapter extends AllForumAdapter {

	public QuickPostAdapter(Context context, List<Group<Forum>> list) {
		super(context, list);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
		// Child rows recycle their own layout, separate from the group rows' layout.
		if (v == null)
			v = inflater.inflate(R.layout.item_quickpost, parent, false);
		((TextView) v.findViewById(R.id.forum_name)).setText(getChild(groupPosition, childPosition).getName());
		return v;
	}
}
