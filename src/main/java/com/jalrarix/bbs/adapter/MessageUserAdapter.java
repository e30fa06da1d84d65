/*
 * Conversation rows showing the other user's name and avatar, the last message with inline faces,
 * its time, and an unread marker.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.bbs.model.MessageUser;
import com.jalrarix.bbs.util.TextUtil;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 会话（私信联系人 / 系统消息）列表适配器，未读的显示标记
 */
public class MessageUserAdapter extends BaseListAdapter<MessageUser> {

	public MessageUserAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_message, parent, false);
		// A null last message becomes "" before face conversion.
		MessageUser m = getItem(position);
		((TextView) v.findViewById(R.id.message_username)).setText(m.getUser().getUsername());
		((TextView) v.findViewById(R.id.message_body)).setText(TextUtil.getTextWithImage(context,
				m.getLastmessage() == null ? "" : m.getLastmessage()));
		((TextView) v.findViewById(R.id.message_time_text)).setText(m.getTimeText());
		// messageread 0 means unread; any other value hides the marker. GONE is set explicitly so
		// a recycled row does not keep a stale marker.
		v.findViewById(R.id.ico_unread).setVisibility(m.getMessageread() == 0 ? View.VISIBLE : View.GONE);
		ImageLoader.getInstance().displayImage(m.getUser().getAvatar(), (ImageView) v.findViewById(R.id.msg_user_avater));
		return v;
	}
}
