/*
 * Immutable settings for one third-party app: its key, secret and redirect address, plus the
 * platform type that other code branches on.
 */
package com.jalrarix.core.thirdpart.auth;

/**
 * 第三方平台应用信息
 */
public class AppKeyInfo {
	/** 平台类型 1：新浪微博，2：腾讯微博，3：QQ */
	public final int type;
	public final String key;
	public final String secret;
	public final String redirectUrl;

	public AppKeyInfo(int type, String key, String secret, String redirectUrl) {
		this.type = type;
		this.key = key;
		this.secret = secret;
		this.redirectUrl = redirectUrl;
	}
}
