/*
 * Chat list with two row layouts. getItemViewType compares each message's sender uid with the
 * logged-in user's uid, and getView inflates the right-hand layout for one's own messages and the
 * left-hand layout for others.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Message;
import com.jalrarix.bbs.util.TextUtil;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 私信对话适配器：自己发的消息在右侧，对方的在左侧
 */
public class ChatAdapter extends BaseListAdapter<Message> {

	public ChatAdapter(Context context) {
		super(context);
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns, so the list recycles right-hand rows
		// only into right-hand rows.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		String me = ((BBSApplication) context.getApplicationContext()).getCurrentUser().getUid();
		// A null current uid places every message on the left.
		return me != null && me.equals(getItem(position).getUser().getUid()) ? Message.MESSAGE_TO : Message.MESSAGE_FROM;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// The layout is chosen only when a view is first inflated. Because recycling respects the
		// view type, a reused view is already on the correct side.
		if (v == null)
			v = inflater.inflate(getItemViewType(position) == Message.MESSAGE_TO ? R.layout.item_chat_right
					: R.layout.item_chat_left, parent, false);
		Message m = getItem(position);
		((TextView) v.findViewById(R.id.chat_text)).setText(TextUtil.getTextWithImage(context, m.getMessage()));
		((TextView) v.findViewById(R.id.chat_time)).setText(m.getTimeText());
		ImageLoader.getInstance().displayImage(m.getUser().getAvatar(), (ImageView) v.findViewById(R.id.user_avatar));
		return v;
	}
}
