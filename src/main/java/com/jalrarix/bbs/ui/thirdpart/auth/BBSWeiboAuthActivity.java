package com.jalrarix.bbs.ui.thirdpart.auth;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.thirdpart.auth.AppKeyInfo;
import com.jalrarix.core.thirdpart.auth.Thirdpart;
import com.jalrarix.core.thirdpart.auth.URLUtil;
import com.jalrarix.whbbs.activity.R;

/**
 * 新浪微博 / 腾讯微博分享授权（token 方式）
 */
public class BBSWeiboAuthActivity extends BaseCommonActivity {
	// 应用在各平台申请的 key / secret（占位值）
	private static final String SINA_KEY = "forum_sina_key";
	/**
	 * Type 1 is Sina Weibo and type 2 is QQ Weibo. preparedCreate and handleRedirect test for type
	 * == 2, so any other type is handled as Sina.
	 */
	private static final String SINA_SECRET = "forum_sina_secret";
	private static final String SINA_REDIRECT = "http://bbs.forum.example/api/sdk/sina/callback.php";
	private static final String QQW_KEY = "forum_qqweibo_key";
	private static final String QQW_SECRET = "forum_qqweibo_secret";
	private static final String QQW_REDIRECT = "http://bbs.forum.example/api/sdk/qqweibo/callback.php";
	private int type;
	private AppKeyInfo app;

	public static AppKeyInfo getSinaWeiboAppKeyInfo() {
		return new AppKeyInfo(1, SINA_KEY, SINA_SECRET, SINA_REDIRECT);
	}

	public static AppKeyInfo getQQWeiboAppKeyInfo() {
		return new AppKeyInfo(2, QQW_KEY, QQW_SECRET, QQW_REDIRECT);
	}

	/** 授权页地址 */
	public static String authorizeUrl(String base, AppKeyInfo app, String responseType) {
		// The redirect URI is percent-encoded because it is itself a URL nested inside this query
		// string.
		return base + "?client_id=" + app.key + "&response_type=" + responseType + "&redirect_uri="
				+ Uri.encode(app.redirectUrl) + "&display=mobile";
	}

	/** 取回调地址中 ? 或 # 之后的参数 */
	public static Bundle redirectParams(String url) {
		// The fragment after '#' is checked first, since a token response carries access_token
		// there. The query after '?' is used only when there is no '#'. Example:
		// "...callback.php#access_token=abc&expires_in=3600" gives access_token and expires_in.
		int i = url.indexOf('#');
		if (i < 0)
			i = url.indexOf('?');
		return URLUtil.decodeUrl(i < 0 ? "" : url.substring(i + 1));
	}

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.weibo_auth_layout);
		// Defaults to 1 (Sina) when the extra is absent.
		type = getIntent().getIntExtra("ACTION_THIRDPART_TYPE", 1);
		app = type == 2 ? getQQWeiboAppKeyInfo() : getSinaWeiboAppKeyInfo();
	}

	@Override
	protected void initView() {
		((TextView) findViewById(R.id.top_nav_title)).setText(type == 2 ? "腾讯微博授权" : "新浪微博授权");
		Button back = (Button) findViewById(R.id.top_back_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void initData() {
		WebView web = (WebView) findViewById(R.id.webview);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleRedirect(url);
			}
		});
		String base = type == 2 ? "https://open.t.qq.com/cgi-bin/oauth2/authorize"
				: "https://api.weibo.com/oauth2/authorize";
		// Without a response_type extra, "token" is requested so the token comes back in the
		// redirect URL itself.
		String responseType = getIntent().getStringExtra("response_type");
		web.loadUrl(authorizeUrl(base, app, responseType == null ? "token" : responseType));
	}

	/**
	 * 处理授权回调地址：保存 token 后关闭
	 * @return 是否为回调地址
	 */
	public boolean handleRedirect(String url) {
		// Returning false lets the WebView keep following links on the authorize page. Only URLs
		// that start with this app's redirect URL are consumed.
		if (url == null || !url.startsWith(app.redirectUrl))
			return false;
		Bundle b = redirectParams(url);
		String token = b.getString("access_token");
		// A missing or empty access_token counts as failure, and error_description is shown if the
		// server sent one.
		if (TextUtils.isEmpty(token)) {
			String error = b.getString("error_description");
			showToast(TextUtils.isEmpty(error) ? "授权失败" : error);
		} else {
			// expires stays 0 when expires_in is absent or not numeric, because
			// Long.parseLong(null) also throws NumberFormatException.
			long expires = 0;
			try {
				expires = Long.parseLong(b.getString("expires_in"));
			} catch (NumberFormatException e) {
			}
			// The user id key differs by platform: openid for QQ Weibo, uid for Sina.
			Thirdpart.getInstace(this).bind(type, token, b.getString(type == 2 ? "openid" : "uid"), expires);
			showToast("授权成功");
		}
		// Closes on both success and failure. Returning true keeps the WebView from loading the
		// callback page.
		finish();
		return true;
	}
}
