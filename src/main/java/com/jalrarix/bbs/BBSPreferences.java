/*
 * Static getters and setters over a caller-supplied SharedPreferences for login and display
 * settings, plus a bound mobile number per user. Every setter commits synchronously, and getters
 * fall back to the defaults here when a key is absent. setDefalutValue resets only the display
 * settings, while clear also removes cached API entries.
 */
package com.jalrarix.bbs;

import android.content.SharedPreferences;

/**
 * 论坛设置项的存取
 */
public class BBSPreferences {

	private static final String REM_PASSWORD = "rem_password";
	private static final String AUTO_LOGIN = "auto_login";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String POST_DNT_SHOW_IMG = "post_dnt_show_img";
	private static final String FONT_SIZE = "font_size";
	private static final String POST_HIDE_IMG = "post_hide_img";
	private static final String POST_SHOW_NUM = "post_show_num";
	/**
	 * Prefix only: the uid is appended, giving one key per user, e.g. "binded_mobile_42".
	 */
	private static final String BINDED_MOBILE = "binded_mobile_";

	/**
	 * Default shared by getFontSize and setDefalutValue, so a reset matches a never-set value.
	 */
	private static final float DEF_FONT_SIZE = 16;
	private static final int DEF_POST_NUM = 20;

	/** 设置项(clear 时删除) */
	private static final String[] SETTINGS = { REM_PASSWORD, AUTO_LOGIN, USERNAME, PASSWORD, POST_DNT_SHOW_IMG,
			FONT_SIZE, POST_HIDE_IMG, POST_SHOW_NUM };

	public static boolean getRemPassword(SharedPreferences sp) {
		// Remember-password counts as on when it has never been set.
		return sp.getBoolean(REM_PASSWORD, true);
	}

	public static void setRemPassword(SharedPreferences sp, boolean rem) {
		// commit writes synchronously, and its boolean result is discarded here.
		sp.edit().putBoolean(REM_PASSWORD, rem).commit();
	}

	public static boolean getAutoLogin(SharedPreferences sp) {
		return sp.getBoolean(AUTO_LOGIN, false);
	}

	public static void setAutoLogin(SharedPreferences sp, boolean auto) {
		sp.edit().putBoolean(AUTO_LOGIN, auto).commit();
	}

	/** 保存用户名和 base64 编码后的密码 */
	public static void setUserPass(SharedPreferences sp, String username, String password) {
		// Username and password go into one commit, so both are written together.
		sp.edit().putString(USERNAME, username).putString(PASSWORD, password).commit();
	}

	public static String getUsername(SharedPreferences sp) {
		return sp.getString(USERNAME, "");
	}

	public static String getPassword(SharedPreferences sp) {
		return sp.getString(PASSWORD, "");
	}

	/** 帖子中不显示图片 */
	public static boolean getPostDntShowImg(SharedPreferences sp) {
		return sp.getBoolean(POST_DNT_SHOW_IMG, false);
	}

	public static void setPostDntShowImg(SharedPreferences sp, boolean dntShow) {
		sp.edit().putBoolean(POST_DNT_SHOW_IMG, dntShow).commit();
	}

	public static float getFontSize(SharedPreferences sp) {
		return sp.getFloat(FONT_SIZE, DEF_FONT_SIZE);
	}

	public static void setFontSize(SharedPreferences sp, float size) {
		sp.edit().putFloat(FONT_SIZE, size).commit();
	}

	/** 非 WiFi 网络下隐藏图片 */
	public static boolean getPostHideImg(SharedPreferences sp) {
		return sp.getBoolean(POST_HIDE_IMG, false);
	}

	public static void setPostHideImg(SharedPreferences sp, boolean hide) {
		sp.edit().putBoolean(POST_HIDE_IMG, hide).commit();
	}

	/** 每页帖子数 */
	public static int getPostShowNum(SharedPreferences sp) {
		return sp.getInt(POST_SHOW_NUM, DEF_POST_NUM);
	}

	public static void setPostShowNum(SharedPreferences sp, int num) {
		sp.edit().putInt(POST_SHOW_NUM, num).commit();
	}

	public static void setUserBindedMobile(SharedPreferences sp, String uid, String mobile) {
		sp.edit().putString(BINDED_MOBILE + uid, mobile).commit();
	}

	public static String getUserBindedMobile(SharedPreferences sp, String uid) {
		String mobile = sp.getString(BINDED_MOBILE + uid, "");
		// Callers always get a non-null string, "" when nothing is stored for that uid.
		return mobile == null ? "" : mobile;
	}

	/** 恢复默认设置 */
	public static boolean setDefalutValue(SharedPreferences sp) {
		// Resets font size, page size and both image flags to their defaults. Login fields,
		// remember-password and auto-login are left as they are. Returns commit's result.
		return sp.edit().putFloat(FONT_SIZE, DEF_FONT_SIZE).putInt(POST_SHOW_NUM, DEF_POST_NUM)
				.putBoolean(POST_HIDE_IMG, false).putBoolean(POST_DNT_SHOW_IMG, false).commit();
	}

	/** 清除缓存的接口数据(键含 "apicache_" 或请求参数 "method=")和设置项 */
	public static boolean clear(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		// Keys are matched by substring anywhere in the key. Removals go through the editor and
		// only take effect at commit, so the key set being iterated does not change inside the
		// loop.
		for (String key : sp.getAll().keySet()) {
			if (key.contains("apicache_") || key.contains("method="))
				editor.remove(key);
		}
		// Bound-mobile keys are not in SETTINGS, so they survive unless they also match one of the
		// cache patterns above.
		for (String key : SETTINGS)
			editor.remove(key);
		// One commit applies every removal together and reports whether the write succeeded.
		return editor.commit();
	}
}
