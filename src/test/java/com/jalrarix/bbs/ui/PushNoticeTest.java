/*
 * Queues two notices on ForumServer, each with a JSON payload, polls them through
 * PullServiceManager and reads the notifications posted to NotificationManager. Each
 * notification's saved intent is launched as if tapped. APNActivity finishes and forwards the
 * thread notice to PostActivity with the thread, and the system message to SplashActivity.
 */
package com.jalrarix.bbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarix.androidpn.client.PullServiceManager;
import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.ui.post.PostActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.ForumServer;

/** 推送通知：拉取、显示在通知栏，点开经 APNActivity 进入对应界面 */
@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest extends AppTest {

	@Test
	public void threadNoticeOpensPostActivityOtherNoticeOpensSplash() throws Exception {
		// The thread data travels as a JSON string inside the payload; PostActivity later loads
		// the thread body itself.
		JSONObject thread = new JSONObject().put("tid", "1002").put("fid", 101).put("subject", "东湖绿道骑行一圈要多久？");
		ForumServer.pushNotice("茶坊推荐", "东湖绿道骑行一圈要多久？", uri("thread", "thread", "1002", thread));
		ForumServer.pushNotice("系统消息", "欢迎使用武汉茶坊", uri("message", "system", "1", new JSONObject()));
		PullServiceManager push = new PullServiceManager(app, app.getDeviceUuid(), "123456");
		// The first poll takes both queued notices, and the second finds none, so a notice is not
		// delivered twice.
		assertEquals(2, push.pollOnce());
		assertEquals(0, push.pollOnce());
		// 设备 key 经 https 隧道送出：服务器日志里的请求行只有路径，不是明文代理来的整个地址
		assertTrue(ForumServer.log().stream().anyMatch(l -> l.startsWith("GET /notices?")));
		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(2, shown.size());

		Activity apn = launch(open(shown, "茶坊推荐"));
		assertTrue(apn.isFinishing());
		Intent next = shadowOf(apn).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1002", ((Thread) next.getSerializableExtra("thread")).getTid());
		// is_apn marks a post screen opened from a notification.
		assertTrue(next.getBooleanExtra("is_apn", false));
		Activity post = launch(next);
		// The thread body arrives after loading, so the test waits for it before checking the
		// subject.
		waitFor(() -> shows(post.getWindow().getDecorView(), "周末想从梨园广场出发骑一圈"));
		assertTrue(shows(post.getWindow().getDecorView(), "东湖绿道骑行一圈要多久？"));

		apn = launch(open(shown, "系统消息"));
		assertEquals(SplashActivity.class.getName(), shadowOf(apn).getNextStartedActivity().getComponent().getClassName());
	}

	private static String uri(String type, String detailType, String id, JSONObject data) throws Exception {
		// data is stored with toString, so it is a string inside the outer object rather than a
		// nested object.
		return new JSONObject().put("apn_type", type).put("apn_detail_type", detailType).put("apn_detail_id", id)
				.put("data", data.toString()).toString();
	}

	/** 点开标题为 title 的通知：它的 PendingIntent 所带的 Intent */
	private static Intent open(List<Notification> shown, String title) {
		// Matches on EXTRA_TITLE; getSavedIntent returns the intent inside the PendingIntent
		// without firing it. No match throws an AssertionError.
		for (Notification n : shown) {
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				return shadowOf(n.contentIntent).getSavedIntent();
			}
		}
		throw new AssertionError("no notification " + title);
	}

	private static boolean shows(View v, String text) {
		// A view that is not VISIBLE hides its whole subtree, because the search stops before
		// looking at its children.
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
