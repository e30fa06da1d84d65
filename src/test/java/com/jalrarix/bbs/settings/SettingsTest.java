/*
 * Exercises the settings screen and the screens it opens. Each test launches SettingActivity,
 * clicks a row or switch, and checks the effect on the app's stored settings, on the stub server,
 * or on the activity the click started. pick() chooses from the list dialog a row opens, open()
 * launches whatever activity a click started, and checked() reads the custom Switch's field by
 * reflection. Some tests follow a setting into other code: font size into the post view, the push
 * switch into the pull service, and the cache into the default shared preferences.
 */
package com.jalrarix.bbs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.ui.more.FeedbackActivity;
import com.jalrarix.bbs.ui.post.PostActivity;
import com.jalrarix.bbs.ui.setting.SettingActivity;
import com.jalrarix.core.view.Switch;
import com.jalrarix.whbbs.activity.R;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ForumServer;

/** 设置与“更多”：阅读设置、推送开关、清除缓存、恢复默认、反馈、检查更新、关于、应用推荐 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

	private Activity settings() throws Exception {
		return launch(new Intent(app, SettingActivity.class));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 点设置项后打开它启动的界面 */
	private static Activity open(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		return launch(shadowOf(a).getNextStartedActivity());
	}

	private static void pick(Activity a, int button, int item) {
		a.findViewById(button).performClick();
		// Clicks an item by index in the latest alert dialog: font size item 0 gives the large
		// size 18, and show-count item 2 gives 30.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** 开关的状态（Switch 没有读取方法，读其字段） */
	private static boolean checked(Activity a, int id) throws Exception {
		Field f = Switch.class.getDeclaredField("checked");
		// setAccessible lets the read pass Java access checks; a renamed field makes
		// getDeclaredField throw NoSuchFieldException.
		f.setAccessible(true);
		return f.getBoolean(a.findViewById(id));
	}

	@Test
	public void readingSettingsAreSavedAndShownAgain() throws Exception {
		Activity a = settings();
		// The defaults are medium font and 20 posts per page.
		assertEquals("中", text(a, R.id.post_font_size));
		assertEquals("20", text(a, R.id.post_show_num));
		pick(a, R.id.post_font_size, 0);
		pick(a, R.id.post_show_num, 2);
		// Each of these switches starts off, and one click turns it on.
		a.findViewById(R.id.switch_show_img).performClick();
		a.findViewById(R.id.is_net_hide_img).performClick();
		assertEquals(18f, app.getFontSize(), 0);
		assertEquals(30, app.getPostShowNum());
		assertTrue(app.getPostDntShowImg());
		assertTrue(app.isHideImg());
		Activity again = settings();
		assertEquals("大", text(again, R.id.post_font_size));
		assertEquals("30", text(again, R.id.post_show_num));
		assertTrue(checked(again, R.id.switch_show_img));
		// 帖子正文按所选字号显示
		Thread t = api().getThreadByType("event", 0).get(0);
		ListActivity post = (ListActivity) launch(new Intent(app, PostActivity.class).putExtra("thread", t));
		waitFor(() -> post.getListAdapter().getCount() > 0);
		// Builds the first row directly from the adapter, so no layout pass is needed.
		TextView content = (TextView) post.getListAdapter().getView(0, null, post.getListView()).findViewById(R.id.post_content);
		// The expected size is 18 sp converted to pixels with the display metrics, which must
		// match the content text size within 0.01.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, app.getResources().getDisplayMetrics()),
				content.getTextSize(), 0.01);
	}

	@Test
	public void pushSwitchStopsAndStartsPolling() throws Exception {
		Activity a = settings();
		assertTrue(checked(a, R.id.switch_notify));
		a.findViewById(R.id.switch_notify).performClick();
		// Turning push off also drops the pull service manager to null.
		assertFalse(app.isEnablePushNotification());
		assertNull(app.getPullServiceManager());
		// The notice is queued on the server while polling is off; after push is turned back on,
		// polling delivers it as one notification.
		ForumServer.pushNotice("新活动", "汉马志愿者招募开始了", "{}");
		a.findViewById(R.id.switch_notify).performClick();
		assertTrue(app.isEnablePushNotification());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(nm).size() == 1);
		assertEquals("新活动", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
	}

	@Test
	public void clearingTheCacheDropsCachedRepliesButKeepsTheSettings() throws Exception {
		app.setUserPass("jalrarix", "123456");
		app.setFontSize(14);
		// Fetching the forum list caches the response in the default shared preferences under a
		// key naming the request method.
		api().getAllForum(false);
		SharedPreferences sp = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
		assertTrue(cached(sp));
		Activity a = settings();
		a.findViewById(R.id.clear_layout).performClick();
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(cached(sp));
		// The font size and saved login survive the clear.
		assertEquals(14f, app.getFontSize(), 0);
		assertEquals("jalrarix", app.getUsername());
		assertEquals("123456", app.getPassword());
	}

	private static boolean cached(SharedPreferences sp) {
		// Returns true as soon as any key contains the forum request method, and false when no key
		// does, including when the preferences are empty.
		for (String key : sp.getAll().keySet())
			if (key.contains("method=forum.getForum"))
				return true;
		return false;
	}

	@Test
	public void restoringDefaultsResetsTheSettings() throws Exception {
		app.setFontSize(14);
		app.setPostShowNum(40);
		app.setPostDntShowImg(true);
		app.setNetHideImg(true);
		// Every reading and push setting is moved away from its default first.
		app.enablePushNotification(false);
		Activity a = settings();
		a.findViewById(R.id.recover_layout).performClick();
		assertEquals("恢复成功", ShadowToast.getTextOfLatestToast());
		// The defaults come back as font 16, 20 posts, images shown, and push on with the pull
		// service recreated; the labels update on the same screen.
		assertEquals(16f, app.getFontSize(), 0);
		assertEquals(20, app.getPostShowNum());
		assertFalse(app.getPostDntShowImg());
		assertFalse(app.isHideImg());
		assertTrue(app.isEnablePushNotification());
		assertNotNull(app.getPullServiceManager());
		assertEquals("中", text(a, R.id.post_font_size));
		assertEquals("20", text(a, R.id.post_show_num));
	}

	@Test
	public void feedbackNeedsLoginAndTextThenIsStored() throws Exception {
		Activity a = settings();
		a.findViewById(R.id.feedback_layout).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// Logged out, feedback only shows a toast and starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		// Setting the user on the app is enough for the feedback row to open.
		app.setUser(api().login("jalrarix", "123456"));
		Activity f = open(a, R.id.feedback_layout);
		assertTrue(f instanceof FeedbackActivity);
		((EditText) f.findViewById(R.id.feedback_content)).setText("   ");
		f.findViewById(R.id.top_do_btn).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		// Input of only spaces is refused and nothing reaches the server.
		assertTrue(ForumServer.feedbacks().isEmpty());
		((EditText) f.findViewById(R.id.feedback_content)).setText("希望增加夜间模式");
		f.findViewById(R.id.top_do_btn).performClick();
		// Sending is asynchronous, and the screen finishes once it succeeds.
		waitFor(() -> f.isFinishing());
		assertEquals("发送成功，谢谢您的反馈", ShadowToast.getTextOfLatestToast());
		Map<String, String> fb = ForumServer.feedbacks().get(0);
		assertEquals("希望增加夜间模式", fb.get("message"));
		assertEquals("jalrarix", fb.get("username"));
	}

	@Test
	public void checkingForAnUpdateByHand() throws Exception {
		Activity a = settings();
		assertEquals("1.0", text(a, R.id.txt_version));
		a.findViewById(R.id.update_layout).performClick();
		waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aboutAndRecommendedApps() throws Exception {
		Activity a = settings();
		Activity about = open(a, R.id.about_layout);
		assertEquals("关于", text(about, R.id.top_nav_title));
		((Button) about.findViewById(R.id.top_back_btn)).performClick();
		assertTrue(about.isFinishing());
		Activity recom = open(a, R.id.app_recommend_layout);
		assertEquals("应用推荐", text(recom, R.id.top_nav_title));
		WebView web = (WebView) recom.findViewById(R.id.webview);
		assertEquals("http://apps.example/client/?app=whbbs&type=android", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(web).getJavascriptInterface("someThing")); // 网页里的脚本调不到界面的方法
		// Calling the client directly, as a tapped link would, must start a VIEW intent for that
		// URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://apps.example/app/7");
		Intent view = shadowOf(recom).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://apps.example/app/7", view.getDataString());
	}
}
