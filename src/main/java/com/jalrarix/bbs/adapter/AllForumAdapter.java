/*
 * Two-level forum list: each Group provides a header Forum through getObject and its child forums
 * through getList. Group rows show only the name. Child rows reuse ForumAdapter.bind, so they
 * carry the same favourite button; after a change it refreshes this adapter and broadcasts
 * FAVED_REFRESH. Subclasses reuse the inflater and the list.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.model.Group;
import com.jalrarix.whbbs.activity.R;

import java.util.List;

/**
 * 全部版块：分区为组，子版块为子项（可收藏）
 */
public class AllForumAdapter extends BaseExpandableListAdapter {

	protected LayoutInflater inflater;
	/**
	 * Held by reference, not copied. Changes to it appear after notifyDataSetChanged.
	 */
	protected List<Group<Forum>> list;

	public AllForumAdapter(Context context, List<Group<Forum>> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return list.get(groupPosition).getList().size();
	}

	@Override
	public Forum getGroup(int groupPosition) {
		return list.get(groupPosition).getObject();
	}

	@Override
	public Forum getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).getList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which shift when the list changes, so they are reported as
		// unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_allforum, parent, false);
		((TextView) v.findViewById(R.id.forum_name)).setText(getGroup(groupPosition).getName());
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
		// Only FAVED_REFRESH is broadcast from here. ForumAdapter's own rows also send the
		// all-forum action.
		return ForumAdapter.bind(inflater, v, parent, getChild(groupPosition, childPosition), this::notifyDataSetChanged,
				ForumAdapter.FAVED_REFRESH);
	}
}
