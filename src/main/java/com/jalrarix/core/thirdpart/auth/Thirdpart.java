/*
 * Stores OAuth tokens per platform in a private preferences file named "thirdpart", with the
 * platform type as a key suffix. For example, type 1 uses token_1, uid_1 and expires_1. bind
 * writes all three keys, isBind checks that the token exists and has not expired, and unBind
 * removes all three. One QQ redirect address is kept under its own key. A single instance is
 * shared per application context.
 */
package com.jalrarix.core.thirdpart.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 第三方授权信息（按平台类型保存 access_token）
 */
public class Thirdpart {
	private static Thirdpart instance;
	private final Context context;
	private final SharedPreferences sp;

	private Thirdpart(Context context) {
		this.context = context;
		sp = context.getSharedPreferences("thirdpart", Context.MODE_PRIVATE);
	}

	/**
	 * The instance is compared with the application context, so calls from different activities
	 * share it; only a different application context replaces it.
	 */
	public static synchronized Thirdpart getInstace(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app)
			instance = new Thirdpart(app);
		return instance;
	}

	/**
	 * 保存授权
	 * @param uid 新浪为 uid，腾讯为 openid
	 * @param expiresIn 有效秒数，0 为不限
	 */
	public void bind(int type, String token, String uid, long expiresIn) {
		// Expiry is stored as an absolute millisecond time: expiresIn 7200 at time T stores T +
		// 7,200,000. An expiresIn of zero or less stores 0, which isBind treats as never expiring.
		// commit writes to disk before returning.
		sp.edit().putString("token_" + type, token).putString("uid_" + type, uid)
				.putLong("expires_" + type, expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0).commit();
	}

	public boolean isBind(int type) {
		// A missing expiry reads as 0, meaning no limit, so then only the token's presence
		// decides.
		long expires = sp.getLong("expires_" + type, 0);
		return !TextUtils.isEmpty(getToken(type)) && (expires == 0 || expires > System.currentTimeMillis());
	}

	public void unBind(int type) {
		sp.edit().remove("token_" + type).remove("uid_" + type).remove("expires_" + type).commit();
	}

	public String getToken(int type) {
		return sp.getString("token_" + type, null);
	}

	public String getUid(int type) {
		return sp.getString("uid_" + type, null);
	}

	/** QQ 登录授权的回调地址 */
	public void setQQ_COMM_URL_OAUTH2_ACCESS_AUTHORIZE_url(String url) {
		sp.edit().putString("qq_redirect_url", url).commit();
	}

	public String getQQ_COMM_URL_OAUTH2_ACCESS_AUTHORIZE_url() {
		return sp.getString("qq_redirect_url", null);
	}
}
