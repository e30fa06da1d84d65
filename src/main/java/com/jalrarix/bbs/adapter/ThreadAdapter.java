/*
 * Thread rows with title, forum or promotion label, author, relative time, reply and view counts,
 * and an optional picture. from selects two cases: "event" hides the forum label and "Focus"
 * allows the picture. The static time helper is shared with CommentListAdapter.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.util.TimeUtil;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 帖子列表适配器；from 为 "event" 时不显示版块名，为 "Focus" 时显示帖子附图
 */
public class ThreadAdapter extends BaseListAdapter<Thread> {

	/**
	 * null when the one-argument constructor is used, which shows the forum label and never the
	 * picture.
	 */
	private String from;

	public ThreadAdapter(Context context) {
		this(context, null);
	}

	public ThreadAdapter(Context context, String from) {
		super(context);
		this.from = from;
	}

	/** 秒级时间戳转为“x分钟前”等文字，无法解析时原样返回 */
	static String time(String dateline) {
		try {
			// A null or non-numeric dateline makes parseLong throw NumberFormatException, so the
			// raw value is returned instead.
			return TimeUtil.getBetween(Long.parseLong(dateline));
		} catch (NumberFormatException e) {
			return dateline;
		}
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_thread, parent, false);
		Thread t = getItem(position);
		// A non-empty tag becomes a blue "[tag]" HTML prefix in front of the subject; an empty or
		// null tag adds nothing.
		String tag = TextUtils.isEmpty(t.getTag()) ? "" : "<font color=\"#046fb9\">[" + t.getTag() + "]</font>";
		((TextView) v.findViewById(R.id.thread_title)).setText(Html.fromHtml(tag + t.getSubject()));
		TextView forum = (TextView) v.findViewById(R.id.thread_forum);
		// isad "1" shows 推广 in place of the forum name.
		forum.setText("1".equals(t.getIsad()) ? "推广" : t.getFname());
		forum.setVisibility("event".equals(from) ? View.GONE : View.VISIBLE);
		((TextView) v.findViewById(R.id.author)).setText(t.getAuthor());
		((TextView) v.findViewById(R.id.dateline)).setText(time(t.getDateline()));
		((TextView) v.findViewById(R.id.reply_num)).setText(t.getReplies());
		((TextView) v.findViewById(R.id.view_num)).setText(t.getViews());
		ImageView img = (ImageView) v.findViewById(R.id.thread_image);
		String pic = t.getAttachment();
		// The picture shows only when from is "Focus", the attachment is neither null nor "0", and
		// the user has not turned off post images.
		boolean show = "Focus".equals(from) && pic != null && !"0".equals(pic)
				&& !((BBSApplication) context.getApplicationContext()).getPostDntShowImg();
		// GONE is set explicitly so a recycled row does not keep the previous thread's picture.
		img.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show)
			ImageLoader.getInstance().displayImage(pic, img);
		return v;
	}
}
