/*
 * Startup tests: the splash routes to the guide on first run and to the main tabs later, then
 * auto-login, the version check, tab switching, the side menu and exit. afterSplash advances the
 * main looper by two seconds so the splash's delayed start runs. remember stores credentials with
 * auto-login on so MainActivity signs in by itself. sessions asks the stub server how many login
 * sessions it holds.
 */
package com.jalrarix.bbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.User;
import com.jalrarix.bbs.photos.PhotoActivity;
import com.jalrarix.bbs.ui.event.EventActivity;
import com.jalrarix.bbs.ui.forum.ForumActivity;
import com.jalrarix.bbs.ui.index.IndexActivity;
import com.jalrarix.bbs.ui.square.ServiceSquareActivity;
import com.jalrarix.core.view.ConfirmDialog;
import com.jalrarix.whbbs.activity.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.ForumServer;

/** 启动：闪屏、首次引导、自动登录、版本检查、主界面标签与侧滑菜单、退出 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void firstRunGoesThroughGuideLaterRunsStraightToMain() throws Exception {
		Activity splash = launch(new Intent(app, SplashActivity.class));
		Intent next = afterSplash(splash);
		assertEquals(UserGuideImgActivity.class.getName(), next.getComponent().getClassName());
		// The splash sets up the pull service manager before handing over.
		assertNotNull(app.getPullServiceManager());
		Activity guide = launch(next);
		tap(guide);
		assertTrue(guide.isFinishing());
		TabActivity main = (TabActivity) launch(shadowOf(guide).getNextStartedActivity());
		// Main reached from the guide opens on PhotoActivity, while later launches open on
		// IndexActivity.
		assertEquals(PhotoActivity.class, main.getLocalActivityManager().getCurrentActivity().getClass());
		// The device info is posted in the background, so the test waits for the server to record
		// it with this device's UUID.
		waitFor(() -> !ForumServer.deviceInfos().isEmpty());
		assertEquals(app.getDeviceUuid(), ForumServer.deviceInfos().get(0).get("deviceid"));

		next = afterSplash(launch(new Intent(app, SplashActivity.class)));
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		main = (TabActivity) launch(next);
		assertEquals(IndexActivity.class, main.getLocalActivityManager().getCurrentActivity().getClass());
	}

	/** 连着 Wi-Fi 时闪屏取来开机画面并显示；图片在后台下载，不在主线程上 */
	@Test
	public void wifiSplashFetchesLoadingImageOffTheMainThread() throws Exception {
		// Reports an active, connected Wi-Fi network so the splash takes its Wi-Fi path.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		noNetworkOnMainThread();
		ImageView img = (ImageView) launch(new Intent(app, SplashActivity.class)).findViewById(R.id.splash_img);
		// The CENTER scale type is the sign that the downloaded image has been applied.
		waitFor(() -> img.getScaleType() == ImageView.ScaleType.CENTER);
	}

	@Test
	public void rememberedAccountLogsInWrongPasswordStaysLoggedOut() throws Exception {
		remember("jalrarix", "123456");
		Activity main = launch(new Intent(app, MainActivity.class));
		waitFor(() -> app.isReady());
		assertEquals("jalrarix", app.getCurrentUser().getUsername());
		assertTrue(sent("com.jalrarix.core.action.LOGGED_IN"));
		assertEquals("jalrarix", ((TextView) main.findViewById(R.id.title)).getText().toString());

		shadowOf(app).clearBroadcastIntents();
		app.setUser(new User());
		// The wrong password gives no login: not ready, no LOGGED_IN broadcast, and the title
		// falls back to the app name.
		remember("jalrarix", "654321");
		main = launch(new Intent(app, MainActivity.class));
		drain();
		assertFalse(app.isReady());
		assertFalse(sent("com.jalrarix.core.action.LOGGED_IN"));
		assertEquals(app.getString(R.string.app_name), ((TextView) main.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void newerVersionIsOfferedSameVersionIsNot() throws Exception {
		assertEquals("1.0", app.getVersion());
		launch(new Intent(app, MainActivity.class));
		drain();
		// With the server at the same version, no ConfirmDialog is shown.
		assertEquals(null, upgradeDialog());

		ForumServer.setVersion("1.1");
		Activity main = launch(new Intent(app, MainActivity.class));
		waitFor(() -> upgradeDialog() != null);
		Dialog d = upgradeDialog();
		assertTrue(((TextView) d.findViewById(com.jalrarix.core.R.id.dialog_message)).getText().toString().contains("1.1"));
		d.findViewById(com.jalrarix.core.R.id.dialog_button_ok).performClick();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// OK on the upgrade dialog opens the download link with ACTION_VIEW.
		assertEquals("http://app.forum-app.example/download/whbbs-1.0.apk", download.getDataString());
	}

	@Test
	public void tabsShowTheirScreensAndMenuButtonTogglesSideMenu() throws Exception {
		TabActivity main = (TabActivity) launch(new Intent(app, MainActivity.class));
		TabWidget tabs = main.getTabHost().getTabWidget();
		Class<?>[] pages = { IndexActivity.class, ForumActivity.class, PhotoActivity.class, EventActivity.class,
				ServiceSquareActivity.class };
		for (int i = pages.length - 1; i >= 0; i--) {
			tabs.getChildTabViewAt(i).performClick();
			Activity page = main.getLocalActivityManager().getCurrentActivity();
			assertEquals(pages[i], page.getClass());
			assertTrue(page.getWindow().getDecorView().isShown());
			// The write button shows only on the first three tabs.
			assertEquals(i < 3 ? View.VISIBLE : View.GONE, main.findViewById(R.id.write_btn).getVisibility());
		}
		main.sendBroadcast(new Intent("com.jalrarix.core.action.CHANGE_TAB").putExtra("tab_index", 3));
		// The CHANGE_TAB broadcast is delivered on the main looper, so it is idled before checking
		// the current tab.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EventActivity.class, main.getLocalActivityManager().getCurrentActivity().getClass());

		// The SlidingMenu is the first child of the content root, and top_back_btn toggles it open
		// and shut.
		SlidingMenu menu = (SlidingMenu) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertFalse(menu.isMenuShowing());
		main.findViewById(R.id.top_back_btn).performClick();
		assertTrue(menu.isMenuShowing());
		main.findViewById(R.id.top_back_btn).performClick();
		assertFalse(menu.isMenuShowing());
	}

	@Test
	public void exitDialogLogsOutOnServer() throws Exception {
		remember("jalrarix", "123456");
		Activity main = launch(new Intent(app, MainActivity.class));
		waitFor(() -> app.isReady());
		assertEquals(1, sessions());
		// Back on main asks for confirmation; OK logs out locally and then on the server.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("您确定要退出吗？", ((TextView) d.findViewById(com.jalrarix.core.R.id.dialog_message)).getText().toString());
		d.findViewById(com.jalrarix.core.R.id.dialog_button_ok).performClick();
		assertFalse(app.isReady());
		assertTrue(sent("com.jalrarix.core.action.LOGGED_OUT"));
		// The server session ends in the background, so the count is polled until it is 0.
		waitFor(() -> sessions() == 0 && main.isFinishing());
	}

	private void remember(String username, String password) {
		app.setRemPassword(true);
		app.setAutoLogin(true);
		app.setUserPass(username, password);
	}

	/** 闪屏 2 秒后打开的界面 */
	private static Intent afterSplash(Activity splash) {
		// idleFor runs every task due within the two seconds, including the splash's delayed
		// start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	private boolean sent(String action) {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
	}

	private static Dialog upgradeDialog() {
		// Returns the first ConfirmDialog shown, or null, so tests that use it must not show any
		// other ConfirmDialog.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ConfirmDialog).findFirst().orElse(null);
	}

	/** 替身服务器上的会话数 */
	private int sessions() throws Exception {
		// getApiInfo returns JSON from the stub server, and its sessions field counts live logins.
		return new JSONObject(api().getApiInfo()).getInt("sessions");
	}
}
