package com.jalrarix.bbs.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.task.VerifyMobileTask;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.bbs.ui.me.BindMobileActivity;
import com.jalrarix.bbs.ui.me.MessageActivity;
import com.jalrarix.bbs.ui.me.MyFavForum;
import com.jalrarix.bbs.ui.me.MyFavThread;
import com.jalrarix.bbs.ui.me.MyPreferentialActivity;
import com.jalrarix.bbs.ui.me.MyThreadActivity;
import com.jalrarix.bbs.ui.me.UnBindMobileActivity;
import com.jalrarix.bbs.ui.setting.SettingActivity;
import com.jalrarix.whbbs.activity.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * 主界面左侧滑动菜单：用户信息、消息、我的帖子、收藏、优惠、绑定手机、设置、注销
 */
public class BbsSlidingMenuView implements View.OnClickListener {
	private final Activity activity;
	private final BBSApplication bbsApp;
	private final SlidingMenu slidingMenu;
	private final TextView username;
	private final TextView mobile;
	private final View bind_mobile;
	private final View ico_has_unread_msg;
	private final View logout_layout;

	/**
	 * Builds the menu and attaches it to the given activity. The constructor also applies the
	 * current login state.
	 */
	public BbsSlidingMenuView(Activity activity) {
		this.activity = activity;
		bbsApp = (BBSApplication) activity.getApplication();
		View menu = LayoutInflater.from(activity).inflate(R.layout.menu_main, null);
		username = (TextView) menu.findViewById(R.id.username);
		mobile = (TextView) menu.findViewById(R.id.mobile);
		bind_mobile = menu.findViewById(R.id.bind_mobile);
		ico_has_unread_msg = menu.findViewById(R.id.ico_has_unread_msg);
		logout_layout = menu.findViewById(R.id.logout_layout);
		// Only views listed here receive clicks, and all of them go to onClick.
		for (int id : new int[] { R.id.username, R.id.msg_layout, R.id.post, R.id.favthread_layout, R.id.favforum_layout,
				R.id.preferential_layout, R.id.bind_mobile_layout, R.id.bind_mobile, R.id.setting_layout, R.id.logout_layout }) {
			menu.findViewById(id).setOnClickListener(this);
		}
		slidingMenu = new SlidingMenu(activity);
		slidingMenu.setMenu(menu);
		slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
		setViewStatus();
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/** 按登录状态显示用户名或登录提示 */
	public void setViewStatus() {
		boolean ready = bbsApp.isReady();
		username.setText(ready ? bbsApp.getCurrentUser().getUsername() : activity.getString(R.string.unlogin_tip));
		logout_layout.setVisibility(ready ? View.VISIBLE : View.GONE);
		checkMsg();
		resetMobile();
	}

	/** 显示当前用户绑定的手机号，已绑定时可解绑 */
	public void resetMobile() {
		String no = boundMobile();
		mobile.setText(TextUtils.isEmpty(no) ? "未绑定" : no);
		bind_mobile.setVisibility(TextUtils.isEmpty(no) ? View.GONE : View.VISIBLE);
	}

	/** 后台查询未读消息数，有未读时显示红点 */
	public void checkMsg() {
		// When logged out, the dot is hidden without a network call.
		if (!bbsApp.isReady()) {
			ico_has_unread_msg.setVisibility(View.GONE);
			return;
		}
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return bbsApp.getApi().getUnreadMsgCountByUId();
			}

			@Override
			protected void onPostExecute(Integer count) {
				// A null count hides the dot.
				ico_has_unread_msg.setVisibility(count != null && count > 0 ? View.VISIBLE : View.GONE);
			}
		}.execute();
	}

	private String boundMobile() {
		// Returns null when logged out, which shows "未绑定" and hides bind_mobile.
		return bbsApp.isReady() ? bbsApp.getUserBindedMobile(bbsApp.getCurrentUser().getUid()) : null;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The menu closes before any action runs.
		slidingMenu.showContent();
		Class<?> target;
		// Settings opens without login. Every other item sends a logged-out user to LoginActivity.
		if (id == R.id.setting_layout) {
			target = SettingActivity.class;
		} else if (!bbsApp.isReady()) {
			target = LoginActivity.class;
		} else if (id == R.id.logout_layout) {
			// Logout only sends the broadcast, and the menu itself is not updated here.
			activity.sendBroadcast(new Intent("com.jalrarix.core.action.LOGGED_OUT_ACCOUNT"));
			return;
		} else if (id == R.id.msg_layout) {
			target = MessageActivity.class;
		} else if (id == R.id.post) {
			target = MyThreadActivity.class;
		} else if (id == R.id.favthread_layout) {
			target = MyFavThread.class;
		} else if (id == R.id.favforum_layout) {
			target = MyFavForum.class;
		} else if (id == R.id.preferential_layout) {
			target = MyPreferentialActivity.class;
		} else if (id == R.id.bind_mobile) {
			// bind_mobile is visible only when a number is bound. It starts verification of that
			// number instead of opening a screen.
			new VerifyMobileTask(activity, boundMobile(), 0).execute();
			return;
		} else if (id == R.id.bind_mobile_layout) {
			// The same item opens bind or unbind depending on whether a number is bound at click
			// time.
			target = TextUtils.isEmpty(boundMobile()) ? BindMobileActivity.class : UnBindMobileActivity.class;
		} else {
			// A logged-in click on the username ends here and does nothing.
			return;
		}
		activity.startActivity(new Intent(activity, target));
	}
}
