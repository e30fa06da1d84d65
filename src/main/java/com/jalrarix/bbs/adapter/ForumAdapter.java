/*
 * Forum rows with the thread count, today's post count and a favourite toggle. bind fills a row
 * and wires the button. The static fav checks login, sends add or delete on a background task, and
 * on success flips the forum's isfav, runs the caller's refresh and sends each given broadcast.
 * AllForumAdapter shares bind.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;

/**
 * 版块列表适配器，每行带收藏/取消收藏按钮
 */
public class ForumAdapter extends BaseListAdapter<Forum> {

	/**
	 * Package-visible so AllForumAdapter can pass the same action to bind.
	 */
	static final String FAVED_REFRESH = "com.jalrarix.bbs.intent.action.FAVED_REFRESH";

	public ForumAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// Rows in this flat list broadcast both favourite actions after a change.
		return bind(inflater, v, parent, getItem(position), this::notifyDataSetChanged, FAVED_REFRESH,
				"com.jalrarix.bbs.intent.action.ALL_FORUM_FAVED_REFRESH");
	}

	/** 填充一行版块（item_forum），收藏状态改变后执行 changed 并发出 actions 广播 */
	static View bind(LayoutInflater inflater, View v, ViewGroup parent, final Forum f, final Runnable changed,
			final String... actions) {
		if (v == null)
			v = inflater.inflate(R.layout.item_forum, parent, false);
		((TextView) v.findViewById(R.id.forum_name)).setText(f.getName());
		((TextView) v.findViewById(R.id.forum_threads)).setText("主题:" + f.getThreads());
		((TextView) v.findViewById(R.id.forum_posts)).setText("今日:" + f.getTodayposts());
		Button fav = (Button) v.findViewById(R.id.btn_fav);
		// isfav 1 means the forum is already a favourite; any other value shows the add label.
		fav.setText(f.getIsfav() == 1 ? "取消收藏" : "收藏");
		fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View b) {
				// The clicked view's context is used to reach the application and to start
				// activities.
				fav(b.getContext(), f, changed, actions);
			}
		});
		return v;
	}

	private static void fav(final Context context, final Forum f, final Runnable changed, final String... actions) {
		final BBSApplication app = (BBSApplication) context.getApplicationContext();
		// When the user is not logged in, the login screen opens and no request is sent.
		if (!app.isReady()) {
			context.startActivity(new Intent(context, LoginActivity.class));
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... p) {
				try {
					// The request follows the isfav value at this moment: 1 sends "delete",
					// anything else sends "add".
					return app.getApi().updateUserFavForum(app.getCurrentUser().getUid(), f.getFid(),
							f.getIsfav() == 1 ? "delete" : "add");
				} catch (Exception e) {
					// Any exception becomes null, which onPostExecute reports as a failure.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String r) {
				// Only the exact response "1" counts as success; null or any other text shows the
				// toast.
				if (!"1".equals(r)) {
					Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
					return;
				}
				// 1 - isfav turns 1 into 0 and 0 into 1. Because the flip happens only after
				// success, the row shows the new state only once the server has accepted it.
				f.setIsfav(1 - f.getIsfav());
				changed.run();
				for (String a : actions)
					context.sendBroadcast(new Intent(a));
			}
		}.execute();
	}
}
