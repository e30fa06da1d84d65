/*
 * Floor rows of a thread: author, starter badge, floor label, time, avatar, optional quote, body
 * text, and the images found in the body. Image tags are extracted from the message by regex,
 * their addresses are added to the post, and the rest is rendered as plain text. The images are
 * shown below unless the user has turned post images off. Two buttons call back into the hosting
 * PostActivity: one filters by this author, the other opens WriteActivity to quote the post.
 */
package com.jalrarix.bbs.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Post;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.bbs.ui.post.PostActivity;
import com.jalrarix.bbs.ui.post.WriteActivity;
import com.jalrarix.bbs.util.TextUtil;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 帖子楼层列表适配器：作者、头像、时间、楼层、引用、正文及正文中的图片，可引用回复、只看该作者
 */
public class PostAdapter extends BaseListAdapter<Post> {

	/**
	 * Group 1 captures the src value, quoted or not. For example, <img class="x" src="a.jpg">
	 * yields a.jpg. Matching ignores case.
	 */
	private static final Pattern IMG = Pattern.compile("<img[^>]*?src=[\"']?([^\"'\\s>]+)[^>]*>", Pattern.CASE_INSENSITIVE);

	private Thread thread;
	private BBSApplication app;

	public PostAdapter(Context context, Thread thread) {
		super(context);
		this.thread = thread;
		this.app = (BBSApplication) context.getApplicationContext();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_post, parent, false);
		final Post p = getItem(position);
		String author = p.getAuthor().getAuthor();
		((TextView) v.findViewById(R.id.post_user_nickname)).setText(author);
		// The badge shows when the post's author equals the thread's author; a null author hides
		// it.
		v.findViewById(R.id.post_starter_btn).setVisibility(author != null && author.equals(thread.getAuthor())
				? View.VISIBLE : View.GONE);
		((TextView) v.findViewById(R.id.post_floor_text)).setText(p.getPositionName());
		((TextView) v.findViewById(R.id.post_add_time)).setText(p.getTimeText());
		ImageLoader.getInstance().displayImage(p.getAuthor().getAvatar(), (ImageView) v.findViewById(R.id.post_user_avater));
		boolean quoted = !TextUtils.isEmpty(p.getQuote());
		v.findViewById(R.id.post_quote_layout).setVisibility(quoted ? View.VISIBLE : View.GONE);
		// img tags are stripped from the quote before it is rendered as HTML.
		if (quoted)
			((TextView) v.findViewById(R.id.post_quote)).setText(Html.fromHtml(TextUtil.fiterHtmlTag(p.getQuote(), "img")));
		String msg = p.getMessage() == null ? "" : p.getMessage();
		Matcher m = IMG.matcher(msg);
		// Each src found is handed to the post; the images drawn below come from getImageUrls.
		while (m.find())
			p.addImageUrl(m.group(1));
		TextView content = (TextView) v.findViewById(R.id.post_content);
		// replaceAll resets the matcher and removes every img tag. The remaining HTML becomes
		// plain text, is trimmed, and then gets face images substituted.
		content.setText(TextUtil.getTextWithImage(context, Html.fromHtml(m.replaceAll("")).toString().trim()));
		// A font size of zero or less keeps the layout's own text size.
		if (app.getFontSize() > 0)
			content.setTextSize(app.getFontSize());
		LinearLayout body = (LinearLayout) v.findViewById(R.id.post_body_layout);
		// The layout is emptied first so images from the post previously bound to a recycled row
		// do not remain.
		body.removeAllViews();
		if (!app.getPostDntShowImg()) {
			for (String url : p.getImageUrls()) {
				ImageView img = new ImageView(context);
				img.setAdjustViewBounds(true);
				body.addView(img, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				ImageLoader.getInstance().displayImage(url, img);
			}
		}
		// Requires that the context passed to the constructor is a PostActivity. The click sets
		// the author id as a filter and reloads the posts.
		v.findViewById(R.id.post_watch_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View b) {
				((PostActivity) context).setUid(String.valueOf(p.getAuthor().getAuthorid()));
				((PostActivity) context).getPostListData();
			}
		});
		v.findViewById(R.id.post_quote_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View b) {
				// Quoting requires login; otherwise the login screen opens.
				if (!app.isReady()) {
					context.startActivity(new Intent(context, LoginActivity.class));
					return;
				}
				// The write screen receives the thread, the post and from_type "post_quote", and
				// its result returns to the activity under PostActivity.REPLYOK.
				Intent intent = new Intent(context, WriteActivity.class);
				intent.putExtra("from_type", "post_quote");
				intent.putExtra("thread", thread);
				intent.putExtra("post", p);
				((Activity) context).startActivityForResult(intent, PostActivity.REPLYOK);
			}
		});
		return v;
	}
}
