/*
 * Tests for QQ and Sina sign-in, sharing a thread to weibo, and linking or unlinking share
 * accounts, with OAuthStub answering for the open platforms. An auth screen's WebView has loaded
 * the platform's authorize URL. authorize requests that URL itself, reads the 302 redirect and
 * hands the Location to the screen's WebViewClient, as a real WebView would. signIn then waits for
 * either a direct login (the screen finishes) or the bind form. Share tests start from a post
 * screen and check toasts, dialogs and the list of posts OAuthStub records.
 */
package com.jalrarix.bbs.thirdpart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.model.User;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.bbs.ui.post.PostActivity;
import com.jalrarix.bbs.ui.post.WeiboShareEditActivity;
import com.jalrarix.bbs.ui.setting.SettingActivity;
import com.jalrarix.bbs.ui.setting.WeiboShareSettingActivity;
import com.jalrarix.core.thirdpart.auth.Thirdpart;
import com.jalrarix.whbbs.activity.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.OAuthStub;

/** QQ / 新浪微博登录、分享帖子到微博、分享账号的绑定与解绑（开放平台由 OAuthStub 替身） */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartTest extends AppTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 点一个按钮并打开它启动的界面 */
	private static Activity open(Activity a, int id) throws Exception {
		// Clicks the button, then launches the intent the click recorded on the shadow.
		a.findViewById(id).performClick();
		return launch(shadowOf(a).getNextStartedActivity());
	}

	/** 像 WebView 一样打开授权页：平台（替身）跳回 redirect_uri，交给界面的 WebViewClient */
	private static void authorize(Activity a) throws Exception {
		// Redirects are turned off so the 302 and its Location header can be read.
		// shouldOverrideUrlLoading must return true, meaning the screen handled the redirect URL
		// itself.
		WebView web = (WebView) a.findViewById(R.id.webview);
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
	}

	/** 从登录界面点 QQ 或新浪登录并授权 */
	private Activity signIn(int button) throws Exception {
		Activity auth = open(launch(new Intent(app, LoginActivity.class)), button);
		authorize(auth);
		// Finishing means the platform account was already bound; a non-null bind_rgrp means the
		// bind form is showing.
		waitFor(() -> auth.isFinishing() || auth.findViewById(R.id.bind_rgrp) != null);
		return auth;
	}

	/** 确认对话框的内容，并点“确定” */
	private static String confirm() {
		// The message is read before OK is clicked, because the click acts on and closes the
		// dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		String msg = ((TextView) d.findViewById(com.jalrarix.core.R.id.dialog_message)).getText().toString();
		d.findViewById(com.jalrarix.core.R.id.dialog_button_ok).performClick();
		return msg;
	}

	private Activity shareScreen() throws Exception {
		// Uses the first thread that api().getThread returns for "105" and opens its share screen
		// from PostActivity.
		Thread thread = api().getThread("105", 0).get(0);
		Intent post = new Intent(app, PostActivity.class).putExtra("thread", thread);
		return open(launch(post), R.id.button_share);
	}

	@Test
	public void qqSignInCreatesAnAccountOnTheBindScreen() throws Exception {
		Activity auth = signIn(R.id.qq_login_btn);
		assertEquals("江城QQ友，您好！绑定论坛账号后即可直接登录", text(auth, R.id.bind_tip));
		assertEquals("江城QQ友", text(auth, R.id.username_new_text));
		// Confirms the bind form's default choice, which creates a forum account named after the
		// QQ nickname.
		auth.findViewById(R.id.top_do_btn).performClick();
		waitFor(auth::isFinishing);
		User user = app.getCurrentUser();
		assertEquals("江城QQ友", user.getUsername());
		assertEquals("江城QQ友", api().getUserByUId(user.getUid()).getUsername());
		// The LOGGED_IN broadcast must have gone out as well as the user being set.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.jalrarix.core.action.LOGGED_IN".equals(i.getAction())));
	}

	@Test
	public void boundSinaAccountLogsStraightIn() throws Exception {
		Activity auth = signIn(R.id.sina_login_btn);
		((TextView) auth.findViewById(R.id.bind_old)).performClick();
		((EditText) auth.findViewById(R.id.username_old_text)).setText("jalrarix");
		((EditText) auth.findViewById(R.id.password_text)).setText("654321");
		// The wrong password leaves the bind screen open with an error toast; the correct one at
		// the next click finishes it.
		auth.findViewById(R.id.top_do_btn).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) auth.findViewById(R.id.password_text)).setText("123456");
		auth.findViewById(R.id.top_do_btn).performClick();
		waitFor(auth::isFinishing);
		assertEquals("jalrarix", app.getCurrentUser().getUsername());
		// 退出后再用同一个新浪账号登录：不再出绑定界面，直接登录
		app.setUser(new User());
		Activity again = signIn(R.id.sina_login_btn);
		assertTrue(again.isFinishing());
		assertNull(again.findViewById(R.id.bind_rgrp));
		assertEquals("jalrarix", app.getCurrentUser().getUsername());
	}

	@Test
	public void shareThreadToSinaWeibo() throws Exception {
		Activity share = shareScreen();
		String text = text(share, R.id.et_share_content);
		// The share text has three dash-separated parts, then the link and a trailing space. That
		// space is trimmed before the compare with OAuthStub at the end of this test.
		assertTrue(text, text.matches(".+-.+-武汉茶坊 详见http.+ "));
		// 新浪未绑定：点图标问是否去绑定，确定后到分享设置里授权
		share.findViewById(R.id.iv_sina).performClick();
		assertEquals(share.getString(R.string.text_weibo_account_not_bind), confirm());
		Activity setting = launch(shadowOf(share).getNextStartedActivity());
		Activity auth = open(setting, R.id.btn_sina);
		authorize(auth);
		assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
		assertTrue(auth.isFinishing());
		share.findViewById(R.id.iv_sina).performClick();
		// 连不上微博：收起加载框，提示分享失败，留在本界面；再分享一次即成功
		String port = System.getProperty("https.proxyPort");
		// Port 1 makes the HTTPS connection to the weibo API fail, and the finally block restores
		// the saved value so the next share and later tests connect.
		System.setProperty("https.proxyPort", "1");
		try {
			share.findViewById(R.id.top_do_btn).performClick();
			waitFor(() -> share.getString(R.string.text_weibo_share_error_sina).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("https.proxyPort", port);
		}
		// After the failure the loading dialog is closed and the share screen stays open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(share.isFinishing());
		share.findViewById(R.id.top_do_btn).performClick();
		waitFor(share::isFinishing);
		assertEquals("分享到新浪微博成功", ShadowToast.getTextOfLatestToast());
		// OAuthStub records each post as host:text, and only the successful attempt appears.
		assertEquals(List.of("api.weibo.com:" + text.trim()), OAuthStub.posted());
	}

	@Test
	public void shareSettingsLinkAndUnlinkTencentWeibo() throws Exception {
		// Logs in first so the settings screen offers the share settings entry.
		app.setUser(api().login("jalrarix", "123456"));
		Activity setting = open(launch(new Intent(app, SettingActivity.class)), R.id.share_setting_layout);
		assertEquals(WeiboShareSettingActivity.class, setting.getClass());
		Activity auth = open(setting, R.id.btn_qqw);
		authorize(auth);
		Thirdpart tp = Thirdpart.getInstace(app);
		// Only the platform just authorized reports bound.
		assertTrue(tp.isBind(2));
		assertFalse(tp.isBind(1));
		// 已绑定时再点：确认后解除
		setting.findViewById(R.id.btn_qqw).performClick();
		assertEquals("您确定要解除绑定吗？", confirm());
		assertFalse(tp.isBind(2));
		assertNull(shadowOf(setting).getNextStartedActivity());
	}

	@Test
	public void shareNeedsTextAndAPlatform() throws Exception {
		Activity share = shareScreen();
		((EditText) share.findViewById(R.id.et_share_content)).setText("  ");
		share.findViewById(R.id.top_do_btn).performClick();
		assertEquals(share.getString(R.string.text_share_null), ShadowToast.getTextOfLatestToast());
		((EditText) share.findViewById(R.id.et_share_content)).setText("看看这个帖子");
		share.findViewById(R.id.top_do_btn).performClick();
		// With text but no platform selected, a different toast is shown and nothing is posted.
		assertEquals(share.getString(R.string.text_share_way_null), ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
		assertTrue(OAuthStub.posted().isEmpty());
	}

	@Test
	public void unlinkedPlatformAsksToLinkIt() throws Exception {
		Activity share = shareScreen();
		// An unlinked platform offers to open the share settings; after returning without linking
		// it stays unselected.
		share.findViewById(R.id.iv_qqw).performClick();
		assertEquals(share.getString(R.string.text_weibo_account_not_bind), confirm());
		assertEquals(WeiboShareSettingActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		// 没去绑定：仍未选中，点发送提示选择平台
		share.findViewById(R.id.top_do_btn).performClick();
		assertEquals(share.getString(R.string.text_share_way_null), ShadowToast.getTextOfLatestToast());
	}
}
