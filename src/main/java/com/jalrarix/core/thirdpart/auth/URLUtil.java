/*
 * Turns a form-style query string into a Bundle of decoded key/value strings.
 */
package com.jalrarix.core.thirdpart.auth;

import android.net.Uri;
import android.os.Bundle;

/**
 * 第三方授权的 url 工具
 */
public class URLUtil {

	/** 解析 "a=b&c=d" 为 Bundle */
	public static Bundle decodeUrl(String query) {
		Bundle b = new Bundle();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				// Pairs without '=' or with an empty key (i == 0) are skipped. A repeated key
				// overwrites the earlier one, so "a=1&a=2" gives a=2.
				if (i > 0)
					b.putString(Uri.decode(pair.substring(0, i)), Uri.decode(pair.substring(i + 1)));
			}
		}
		return b;
	}
}
