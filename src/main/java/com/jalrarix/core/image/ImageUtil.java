/*
 * Downloads an image over HTTP with 20-second timeouts and decodes it into a Bitmap. It fails with
 * IOException when the body cannot be decoded as an image.
 */
package com.jalrarix.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具
 */
public class ImageUtil {

	/** 下载 url 的图片 */
	public static Bitmap getBitmapbyUrl(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		// A 4xx or 5xx status surfaces here as an IOException from getInputStream.
		InputStream in = conn.getInputStream();
		try {
			Bitmap bm = BitmapFactory.decodeStream(in);
			if (bm == null)
				throw new IOException("not an image: " + url);
			return bm;
		} finally {
			in.close();
		}
	}
}
