/*
 * Polls a push server over HTTP on a background daemon thread and posts each notice it returns as
 * a system notification; tapping one opens APNActivity with the notice attached. The constructor
 * creates the notification channel and builds the request address once. startService loops:
 * pollOnce, then sleep POLL_INTERVAL, until stopService clears running and interrupts the thread.
 * pollOnce parses the body returned by fetch as a JSON array and passes each element to show,
 * which numbers notifications from a per-instance counter.
 */
package com.jalrarix.androidpn.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalrarix.androidpn.client.dto.NotificationData;
import com.jalrarix.bbs.ui.apn.APNActivity;
import com.jalrarix.core.constant.CorePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 推送客户端：后台线程定时向推送服务器拉取通知，显示在通知栏，点击打开APNActivity
 */
public class PullServiceManager {
	/** 拉取间隔(毫秒) */
	public static final long POLL_INTERVAL = 5000;
	private static final String NOTICE_URL = "https://push.forum-app.example/notices";
	private static final String CHANNEL_ID = "push";
	private final Context context;
	private final NotificationManager manager;
	private final String url;
	/**
	 * volatile so that the write in stopService is seen by the polling thread without a lock.
	 */
	private volatile boolean running;
	private Thread thread;
	/**
	 * Last notification id handed out. show pre-increments it, so ids start at 1 and every notice
	 * gets its own notification and PendingIntent request code. It is only touched inside the
	 * synchronized pollOnce.
	 */
	private int notifyId;

	public PullServiceManager(Context context, String deviceId, String key) {
		// The application context is kept so this long-lived manager holds no reference to the
		// Activity that created it.
		this.context = context.getApplicationContext();
		manager = this.context.getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "推送通知", NotificationManager.IMPORTANCE_DEFAULT));
		// deviceId and key are added as encoded query parameters, and the resulting address stays
		// fixed for the life of the instance.
		url = Uri.parse(NOTICE_URL).buildUpon().appendQueryParameter("deviceid", deviceId)
				.appendQueryParameter("key", key).build().toString();
	}

	/** 启动后台拉取线程 */
	public void startService() {
		running = true;
		// A failed poll is logged and the loop carries on. Only an interrupt that reaches the
		// sleep ends the thread early; otherwise it stops at the next check of running.
		thread = new Thread(() -> {
			while (running) {
				try {
					pollOnce();
				} catch (Exception e) {
					CorePreferences.ERROR(e);
				}
				try {
					Thread.sleep(POLL_INTERVAL);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "PullService");
		// A daemon thread does not keep the process's JVM alive on its own.
		thread.setDaemon(true);
		thread.start();
	}

	/** 停止拉取 */
	public void stopService() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/** 拉取一次待发通知并逐条显示，返回条数 */
	public synchronized int pollOnce() throws IOException, JSONException {
		// An empty body, or JSON that is not an array, throws JSONException, which the polling
		// loop logs.
		JSONArray notices = new JSONArray(fetch());
		for (int i = 0; i < notices.length(); i++) {
			JSONObject o = notices.getJSONObject(i);
			// optString yields "" for a missing key, so a notice without a title or uri is still
			// shown.
			show(new NotificationData(o.optString("title"), o.optString("message"), o.optString("uri")));
		}
		return notices.length();
	}

	private String fetch() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200, including other 2xx codes, is treated as an IOException.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("push server: HTTP " + conn.getResponseCode());
			}
			String type = conn.getContentType();
			// Charset comes from Content-Type. For example, "application/json; charset=GBK" finds
			// "charset=", skips its 8 characters and uses "GBK". Without it, UTF-8 is used.
			int i = type == null ? -1 : type.indexOf("charset=");
			Charset cs = i < 0 ? StandardCharsets.UTF_8 : Charset.forName(type.substring(i + 8).trim());
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), cs);
			}
		} finally {
			// disconnect in finally releases the connection whether reading succeeded or threw.
			conn.disconnect();
		}
	}

	private void show(NotificationData data) {
		Intent intent = new Intent(context, APNActivity.class).putExtra("NOTIFICATION_DATA", data)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using the id as the request code keeps each PendingIntent distinct. With one shared
		// code, FLAG_UPDATE_CURRENT would replace the extras of earlier notifications, and every
		// notification would open the latest notice.
		int id = ++notifyId;
		PendingIntent pi = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// setAutoCancel removes the notification once the user taps it.
		Notification n = new Notification.Builder(context, CHANNEL_ID).setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(data.getTitle()).setContentText(data.getMessage()).setContentIntent(pi)
				.setAutoCancel(true).build();
		manager.notify(id, n);
	}
}
