/*
 * Comment rows with name, text with inline faces, relative time and avatar. The row count can be
 * capped so a preview shows only the first comments.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.bbs.model.Comment;
import com.jalrarix.bbs.util.TextUtil;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图片评论列表适配器；maxCount 为最多显示的条数，-1 表示全部
 */
public class CommentListAdapter extends BaseListAdapter<Comment> {

	private int maxCount;

	public CommentListAdapter(Context context, int maxCount) {
		super(context);
		this.maxCount = maxCount;
	}

	@Override
	public int getCount() {
		// For example, maxCount 3 gives 3 rows with 10 comments and 2 rows with 2 comments; 0
		// shows none; any negative value shows all.
		return maxCount < 0 ? list.size() : Math.min(maxCount, list.size());
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_list_comment, parent, false);
		// A null content becomes "" before face conversion. The time uses ThreadAdapter.time, so a
		// non-numeric dateline is shown unchanged.
		Comment c = getItem(position);
		((TextView) v.findViewById(R.id.username)).setText(c.getUsername());
		((TextView) v.findViewById(R.id.txt_content)).setText(TextUtil.getTextWithImage(context,
				c.getContent() == null ? "" : c.getContent()));
		((TextView) v.findViewById(R.id.dateline)).setText(ThreadAdapter.time(c.getDateline()));
		ImageLoader.getInstance().displayImage(c.getAvatar(), (ImageView) v.findViewById(R.id.user_avatar));
		return v;
	}
}
