/*
 * Base for an application's HTTP API. get and post open a connection with 20-second timeouts, send
 * query parameters or an entity body, and read the whole reply as text; a non-200 status drops the
 * connection and becomes an IOException. getWithObject and postWithObject first check
 * connectivity, then parse the reply as JSON into a new instance of the given bean's class. I/O
 * failures become HtppApiException and parse failures become HttpParseException. Subclasses choose
 * the character encoding once, in the constructor.
 */
package com.jalrarix.core.http;

import com.jalrarix.core.application.BaseApplication;
import com.jalrarix.core.bean.VersionInfo;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.json.JSONObject;
import com.jalrarix.core.reflect.ReflectUtil;
import com.jalrarix.core.util.DeviceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * HTTP 接口基类:GET/POST 请求(HttpURLConnection),以 CHARENCODE 编码参数与解码结果(应答带 charset 时按它),并把 JSON 结果转为 bean
 */
public abstract class HttpAPIAdapter {

	/**
	 * Milliseconds, applied to both the connect and the read phase.
	 */
	private static final int TIMEOUT = 20000;

	protected String CHARENCODE;
	private BaseApplication<?> app;

	public HttpAPIAdapter(BaseApplication<?> app) {
		this.app = app;
		// Called from the constructor before subclass field initializers run, so setCharEncode
		// must not depend on subclass fields.
		CHARENCODE = setCharEncode();
	}

	/** 请求参数与结果的字符编码 */
	public abstract String setCharEncode();

	/** 获取服务器上的最新版本 */
	public abstract VersionInfo getAppNewVersion();

	public String get(String url, List<NameValuePair> params) throws IOException {
		if (params != null && !params.isEmpty())
			url += "?" + URLEncodedUtils.format(params, CHARENCODE);
		return read(open(url));
	}

	public String post(String url, HttpEntity entity) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		// Content-Type is copied from the entity only when the entity declares one.
		if (entity.getContentType() != null)
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
		try (OutputStream out = conn.getOutputStream()) {
			entity.writeTo(out);
		} catch (IOException e) {
			// Drops the connection when writing the body fails, then rethrows to the caller.
			conn.disconnect();
			throw e;
		}
		return read(conn);
	}

	public InputStream getWithStream(String url, List<NameValuePair> params) throws IOException {
		if (params != null && !params.isEmpty())
			url += "?" + URLEncodedUtils.format(params, CHARENCODE);
		// Returns the open body stream, which the caller must close.
		return response(open(url));
	}

	public <T> T getWithObject(String url, List<NameValuePair> params, T bean)
			throws HtppApiException, NetworkUnavailableException, HttpParseException {
		checkNetwork();
		try {
			// The bean argument only supplies its class; a fresh instance is built and returned.
			return toBean(get(url, params), bean);
		} catch (IOException e) {
			throw new HtppApiException(e);
		}
	}

	public <T> T postWithObject(String url, HttpEntity entity, T bean)
			throws HtppApiException, NetworkUnavailableException, HttpParseException {
		checkNetwork();
		try {
			return toBean(post(url, entity), bean);
		} catch (IOException e) {
			throw new HtppApiException(e);
		}
	}

	private void checkNetwork() throws NetworkUnavailableException {
		if (!DeviceUtil.isNetConnect(app))
			throw new NetworkUnavailableException("network unavailable");
	}

	@SuppressWarnings("unchecked")
	private <T> T toBean(String json, T bean) throws HttpParseException {
		try {
			// The bean class needs a no-argument constructor. Any JSON or reflection failure is
			// wrapped with the raw reply text in the message.
			return (T) ReflectUtil.copy(bean.getClass(), new JSONObject(json));
		} catch (Exception e) {
			throw new HttpParseException("parse error: " + json, e);
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private InputStream response(HttpURLConnection conn) throws IOException {
		// getResponseCode sends the request if it has not gone out yet, so connection errors
		// surface here.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code + ": " + conn.getURL());
		}
		return conn.getInputStream();
	}

	private String read(HttpURLConnection conn) throws IOException {
		InputStream in = response(conn);
		// A missing content type becomes "null", which has no charset, so CHARENCODE stays in
		// effect.
		String type = String.valueOf(conn.getContentType()), charset = CHARENCODE;
		int i = type.toLowerCase().indexOf("charset=");
		if (i >= 0)
			charset = type.substring(i + 8).split(";")[0].replace("\"", "").trim();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Stops at end of stream, when read returns -1.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException.
			return out.toString(charset);
		} finally {
			in.close();
		}
	}
}
