/*
 * Logs in with a QQ or Sina Weibo account. A WebView opens the provider's OAuth page, and
 * handleRedirect catches the callback URL. A background task then fetches the third-party id,
 * nickname and avatar, and asks the forum whether that id is already bound. A bound id logs in at
 * once; otherwise showBind swaps in a form that binds an existing forum account or creates a new
 * one. The fields tType, tId, nickname and avatar are filled by the first task and read later by
 * the bind form and its task, so showBind only works after that task succeeds.
 */
package com.jalrarix.bbs.ui.login.thirdpart;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalrarix.bbs.api.HttpApi;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.ResultDataInfo;
import com.jalrarix.bbs.model.User;
import com.jalrarix.bbs.ui.thirdpart.auth.BBSWeiboAuthActivity;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.thirdpart.auth.AppKeyInfo;
import com.jalrarix.core.thirdpart.auth.Thirdpart;
import com.jalrarix.whbbs.activity.R;

import org.json.JSONObject;

/**
 * QQ / 新浪微博账号登录：授权后查询是否已绑定论坛账号，未绑定则绑定已有账号或新建账号
 */
public class BBSThirdPartAuthActivity extends BaseCommonActivity {
	// QQ 互联应用的 appid / appkey（占位值）
	private static final String QQ_KEY = "forum_qq_appid";
	private static final String QQ_SECRET = "forum_qq_appkey";
	private BBSApplication bbsApp;
	/** 3：QQ，4：新浪微博 */
	private int type;
	private AppKeyInfo app;
	/**
	 * These fields are set on the background thread in handleRedirect's task and read on the UI
	 * thread afterwards.
	 */
	private String tType, tId, nickname, avatar;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.weibo_auth_layout);
		bbsApp = (BBSApplication) getApplication();
		// When the intent has no type, the default is 3 (QQ); any other value is treated as Sina
		// Weibo throughout.
		type = getIntent().getIntExtra("ACTION_THIRDPART_TYPE", 3);
		// For QQ, the key info is built from the constants and the QQ authorize URL; Sina takes
		// its info from BBSWeiboAuthActivity.
		app = type == 3 ? new AppKeyInfo(3, QQ_KEY, QQ_SECRET, Thirdpart.getInstace(this)
				.getQQ_COMM_URL_OAUTH2_ACCESS_AUTHORIZE_url()) : BBSWeiboAuthActivity.getSinaWeiboAppKeyInfo();
	}

	@Override
	protected void initView() {
		initTop(type == 3 ? "QQ登录" : "新浪微博登录");
	}

	@Override
	protected void initData() {
		WebView web = (WebView) findViewById(R.id.webview);
		// JavaScript is turned on because the providers' login pages need it.
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for the callback URL stops the WebView from loading it; all other
				// URLs return false and load normally.
				return handleRedirect(url);
			}
		});
		String base = type == 3 ? "https://graph.qq.com/oauth2.0/authorize" : "https://api.weibo.com/oauth2/authorize";
		// An intent extra can override the response type; otherwise QQ asks for a "code" and Sina
		// asks for a "token".
		String responseType = getIntent().getStringExtra("response_type");
		web.loadUrl(BBSWeiboAuthActivity.authorizeUrl(base, app,
				responseType != null ? responseType : type == 3 ? "code" : "token"));
	}

	private void initTop(String title) {
		((TextView) findViewById(R.id.top_nav_title)).setText(title);
		Button back = (Button) findViewById(R.id.top_back_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 处理授权回调地址（QQ 带 code，新浪带 access_token 和 uid）
	 * @return 是否为回调地址
	 */
	public boolean handleRedirect(String url) {
		// Only URLs that start with the registered redirect URL are treated as the callback.
		if (url == null || app.redirectUrl == null || !url.startsWith(app.redirectUrl))
			return false;
		final Bundle b = BBSWeiboAuthActivity.redirectParams(url);
		// QQ returns a code that must still be exchanged for a token, while Sina returns the
		// access token directly.
		final String value = b.getString(type == 3 ? "code" : "access_token");
		// A callback without the expected value counts as a refused or failed authorization and
		// closes the screen.
		if (TextUtils.isEmpty(value)) {
			showToast("授权失败");
			finish();
			return true;
		}
		new AsyncTask<Void, Void, ResultDataInfo<User>>() {
			@Override
			protected void onPreExecute() {
				showLoadingDialog();
			}

			@Override
			protected ResultDataInfo<User> doInBackground(Void... params) {
				HttpApi api = bbsApp.getApi();
				try {
					if (type == 3) {
						String token = api.getThirdPartQQAuth(value, app.key, app.secret, app.redirectUrl);
						// The reply holds two JSON objects separated by "∝": s[0] carries the
						// openid and s[1] carries the profile. A reply without the separator
						// throws, and the catch below reports that as a network error.
						String[] s = api.getThirdPartQQUser(app.key, token).split("∝");
						JSONObject u = new JSONObject(s[1]);
						tType = "qq";
						tId = new JSONObject(s[0]).getString("openid");
						nickname = u.optString("nickname");
						avatar = u.optString("figureurl_qq_2");
					} else {
						tType = "sina";
						// The Sina uid comes from the redirect parameters, not from the user-info
						// reply.
						tId = b.getString("uid");
						JSONObject u = new JSONObject(api.getThirdPartSinaUserInfo(type, app.key, value, tId));
						nickname = u.optString("screen_name");
						avatar = u.optString("avatar_large");
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				// The bound check runs only after tType and tId are set, because the later bind
				// request uses the same values.
				return api.thirdPlatformBound(tType, tId);
			}

			@Override
			protected void onPostExecute(ResultDataInfo<User> rd) {
				dismissLoadingDialog();
				if (rd == null) {
					showToast("网络错误，请稍后重试");
					finish();
				} else if (rd.getResult() == 1) {
					login(rd);
				} else {
					showBind();
				}
			}
		}.execute();
		return true;
	}

	/** 绑定界面：1 新建账号，0 绑定已有账号 */
	private void showBind() {
		// The bind form replaces the current layout in the same activity, so the fields filled
		// earlier are still available to it.
		setContentView(R.layout.thirdpart_bind);
		initTop("绑定论坛账号");
		setImage((ImageView) findViewById(R.id.avatar), avatar, R.drawable.img_list_default, 1);
		((TextView) findViewById(R.id.bind_tip)).setText(getString(R.string.thirdpart_login_bind_tip, nickname));
		final EditText newName = (EditText) findViewById(R.id.username_new_text);
		final EditText oldName = (EditText) findViewById(R.id.username_old_text);
		final EditText password = (EditText) findViewById(R.id.password_text);
		final View newLayout = findViewById(R.id.new_account_layout);
		final View oldLayout = findViewById(R.id.old_account_layout);
		// The new-account name is prefilled with the third-party nickname.
		newName.setText(nickname);
		final RadioGroup group = (RadioGroup) findViewById(R.id.bind_rgrp);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup g, int id) {
				newLayout.setVisibility(id == R.id.bind_new ? View.VISIBLE : View.GONE);
				oldLayout.setVisibility(id == R.id.bind_old ? View.VISIBLE : View.GONE);
			}
		});
		// Checking the new-account option here fires the listener above, which shows the
		// new-account layout and hides the old one.
		group.check(R.id.bind_new);
		Button ok = (Button) findViewById(R.id.top_do_btn);
		ok.setVisibility(View.VISIBLE);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Binding to an existing account needs a password; creating a new account sends an
				// empty one.
				final boolean old = group.getCheckedRadioButtonId() == R.id.bind_old;
				final String name = (old ? oldName : newName).getText().toString().trim();
				final String pass = old ? password.getText().toString() : "";
				// && binds tighter than ||, so the password is required only for an existing
				// account, and a name is always required.
				if (TextUtils.isEmpty(name) || old && TextUtils.isEmpty(pass)) {
					showToast(R.string.login_login_hint);
					return;
				}
				new AsyncTask<Void, Void, ResultDataInfo<User>>() {
					@Override
					protected void onPreExecute() {
						showLoadingDialog();
					}

					@Override
					protected ResultDataInfo<User> doInBackground(Void... params) {
						// The fourth argument is "0" to bind an existing account and "1" to create
						// a new one, matching the labels on the radio buttons.
						return bbsApp.getApi().thirdPlatformBindCF(tType, tId, avatar, old ? "0" : "1",
								name, pass);
					}

					@Override
					protected void onPostExecute(ResultDataInfo<User> rd) {
						dismissLoadingDialog();
						// On failure the form stays open so the user can try again; a server
						// message is shown when one is given.
						if (rd == null)
							showToast("网络错误，请稍后重试");
						else if (rd.getResult() == 1)
							login(rd);
						else
							showToast(TextUtils.isEmpty(rd.getMsg()) ? "绑定失败" : rd.getMsg());
					}
				}.execute();
			}
		});
	}

	/** 已绑定：以返回的用户登录 */
	private void login(ResultDataInfo<User> rd) {
		try {
			// rd.getData is a JSON string of the user; if it fails to parse, the toast below is
			// shown and the activity stays open.
			User user = new User(new JSONObject(rd.getData()));
			// Result 1 is set so the stored user matches the shape of a successful login result,
			// as in RegisterActivity.
			user.setResult(1);
			bbsApp.setUser(user);
			// The uid and mobile are stored separately, so the app can tell whether this account
			// already has a phone bound.
			bbsApp.setUserBindedMobile(user.getUid(), user.getMobile());
			sendBroadcast(new Intent("com.jalrarix.core.action.LOGGED_IN"));
			finish();
		} catch (Exception e) {
			showToast("登录失败");
		}
	}
}
