/*
 * Posts a status to a microblog platform on a new background thread and reports the result through
 * a listener. request starts the thread. send checks the token stored in Thirdpart and builds the
 * fields for the platform chosen by AppKeyInfo.type. It encodes them as a URL-encoded form, or as
 * multipart when an image path is given, writes them over HttpURLConnection and reads the whole
 * reply. The reply must be JSON: platform error fields become WeiboException, and transport or
 * HTTP failures become IOException.
 */
package com.jalrarix.core.thirdpart.auth;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 异步发布微博（新浪微博 / 腾讯微博）
 */
public class WeiboAsyncRequest {
	private static final String SINA_UPDATE = "https://api.weibo.com/2/statuses/update.json";
	private static final String SINA_UPLOAD = "https://api.weibo.com/2/statuses/upload.json";
	private static final String QQ_ADD = "https://open.t.qq.com/api/t/add";
	private static final String QQ_ADD_PIC = "https://open.t.qq.com/api/t/add_pic";
	/**
	 * Source of the access token and uid for each platform type; they are read again on every
	 * send.
	 */
	private final Thirdpart thirdpart;

	public WeiboAsyncRequest(Thirdpart thirdpart, Context context) {
		this.thirdpart = thirdpart;
	}

	/**
	 * These callbacks run on the background thread that request starts, not on the UI thread, so a
	 * caller must switch to the UI thread before touching views.
	 */
	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onError(WeiboException e);
	}

	/**
	 * 在后台线程发布一条微博，picPath 不为空时带图片
	 */
	public void request(Context context, final AppKeyInfo app, final String content, final String picPath,
			final RequestListener listener) {
		// Each call starts its own thread, so concurrent calls run in parallel.
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(send(app, content, picPath));
				} catch (IOException e) {
					listener.onIOException(e);
				} catch (WeiboException e) {
					listener.onError(e);
				}
			}
		}.start();
	}

	private String send(AppKeyInfo app, String content, String picPath) throws IOException, WeiboException {
		// Fails before any network work when the token is missing or its stored expiry has passed.
		if (!thirdpart.isBind(app.type))
			throw new WeiboException("未授权");
		boolean pic = !TextUtils.isEmpty(picPath);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", thirdpart.getToken(app.type)));
		String url;
		// Type 1 posts to the api.weibo.com endpoints with a status field. Any other type goes to
		// open.t.qq.com with the consumer key, openid and fixed OAuth 2 fields.
		if (app.type == 1) {
			url = pic ? SINA_UPLOAD : SINA_UPDATE;
			params.add(new BasicNameValuePair("status", content));
		} else {
			url = pic ? QQ_ADD_PIC : QQ_ADD;
			params.add(new BasicNameValuePair("oauth_consumer_key", app.key));
			params.add(new BasicNameValuePair("openid", thirdpart.getUid(app.type)));
			params.add(new BasicNameValuePair("oauth_version", "2.a"));
			params.add(new BasicNameValuePair("scope", "all"));
			params.add(new BasicNameValuePair("clientip", "127.0.0.1"));
			params.add(new BasicNameValuePair("format", "json"));
			params.add(new BasicNameValuePair("content", content));
		}
		HttpEntity entity;
		// With an image, each field becomes a UTF-8 text part and the file is added last under
		// "pic".
		if (pic) {
			MultipartEntity multipart = new MultipartEntity();
			for (NameValuePair p : params)
				multipart.addPart(p.getName(), new StringBody(p.getValue(), Charset.forName("UTF-8")));
			multipart.addPart("pic", new FileBody(new File(picPath)));
			entity = multipart;
		} else {
			// Without an image, the same fields are sent as a UTF-8 URL-encoded form body.
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// The entity's own content type is copied so that the multipart boundary in the header
			// matches the body.
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			OutputStream out = conn.getOutputStream();
			entity.writeTo(out);
			out.close();
			int code = conn.getResponseCode();
			// For error statuses the error stream is read, so the platform's JSON error body can
			// still be parsed below. A null stream becomes an IOException.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null)
				throw new IOException("HTTP " + code);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// Reads until read returns -1 (or 0) and collects the full body before decoding it as
			// UTF-8.
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			in.close();
			String s = buf.toString("UTF-8");
			JSONObject json;
			try {
				json = new JSONObject(s);
			} catch (JSONException e) {
				// A body that is not JSON, such as an HTML error page, is reported as an
				// IOException carrying the status and the raw text.
				throw new IOException("HTTP " + code + ": " + s);
			}
			// 新浪出错时返回 error，腾讯以 ret 非 0 表示出错
			if (json.has("error"))
				throw new WeiboException(json.optString("error"));
			// A missing ret counts as 0, so replies without that field pass this check.
			if (json.optInt("ret", 0) != 0)
				throw new WeiboException(json.optString("msg"));
			// Reached only when the JSON has no error marker. An HTTP error status with such a
			// body still fails here.
			if (code >= 400)
				throw new IOException("HTTP " + code);
			return s;
		} finally {
			// disconnect runs on every path, including when one of the exceptions above is thrown.
			conn.disconnect();
		}
	}
}
