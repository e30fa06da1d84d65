/*
 * Drives the login and register screens and the side-menu logout against the stub server, checking
 * the application's stored user, password and auto-login flags, the broadcasts sent and the toasts
 * shown. The helpers fill EditTexts directly and wait for a toast or for the activity to finish,
 * since the login and register requests complete on background tasks.
 */
package com.jalrarix.bbs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.photos.PhotoActivity;
import com.jalrarix.bbs.ui.MainActivity;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.bbs.ui.login.RegisterActivity;
import com.jalrarix.whbbs.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.ForumServer;

/** B1 登录、B2 注册、B4 从侧滑菜单注销 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Only fills in the two fields; the caller decides whether and when to press the login button.
	 */
	private Activity login(Intent i, String name, String pass) throws Exception {
		Activity a = launch(i);
		type(a, R.id.username_text, name);
		type(a, R.id.password_text, pass);
		return a;
	}

	private void waitToast(String text) throws Exception {
		// Polls the latest toast because the server's reply arrives asynchronously.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logInWithAutoLoginRemembersPassword() throws Exception {
		Activity a = login(new Intent(app, LoginActivity.class), "jalrarix", "123456");
		((CheckBox) a.findViewById(R.id.auto_login)).setChecked(true);
		// Ticking auto-login also ticks remember-password, so the password is saved.
		assertTrue(((CheckBox) a.findViewById(R.id.remember_password)).isChecked());
		a.findViewById(R.id.login_btn).performClick();
		waitFor(a::isFinishing);
		assertEquals("jalrarix", app.getCurrentUser().getUsername());
		assertTrue(app.isReady() && app.getAutoLogin());
		// Index 0 checks that the logged-in broadcast is the first one the app sent during this
		// test.
		assertEquals("com.jalrarix.core.action.LOGGED_IN", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// 再次打开登录页：记住的用户名与密码已填好；取消记住密码即清除自动登录与密码
		a = launch(new Intent(app, LoginActivity.class));
		assertEquals("123456", ((EditText) a.findViewById(R.id.password_text)).getText().toString());
		((CheckBox) a.findViewById(R.id.remember_password)).setChecked(false);
		// Unticking remember-password clears both the auto-login flag and its checkbox, and the
		// saved password becomes an empty string.
		assertFalse(app.getAutoLogin() || ((CheckBox) a.findViewById(R.id.auto_login)).isChecked());
		assertEquals("", app.getPassword());
	}

	@Test
	public void logInFromPhotoTabReturnsToIt() throws Exception {
		TabActivity photo = (TabActivity) launch(new Intent(app, PhotoActivity.class));
		photo.getTabHost().setCurrentTab(2); // “我的”需要登录
		// Selecting tab 2 does not show it; the tab starts the login screen and passes the wanted
		// tab as tabId.
		Intent i = shadowOf((Activity) photo).getNextStartedActivity();
		assertEquals(2, i.getIntExtra("tabId", 0));
		Activity a = login(i, "jalrarix", "123456");
		a.findViewById(R.id.login_btn).performClick();
		waitFor(a::isFinishing);
		// After login the app asks for that tab through a CHANGE_TAB broadcast carrying tab_index
		// 2.
		Intent tab = shadowOf(app).getBroadcastIntents().stream().filter(b -> "com.jalrarix.core.action.CHANGE_TAB".equals(b.getAction())).findFirst().get();
		assertEquals(2, tab.getIntExtra("tab_index", 0));
	}

	@Test
	public void loginChecksInputAndPassword() throws Exception {
		Activity a = login(new Intent(app, LoginActivity.class), "jalrarix", "654321");
		a.findViewById(R.id.login_btn).performClick();
		waitToast("用户名或密码错误");
		// A rejected login leaves the screen open and the application not ready.
		assertFalse(a.isFinishing() || app.isReady());
		// 密码经 https 以 POST 表单发出：服务器日志的请求行里没有它
		assertTrue(ForumServer.log().contains("POST /sh/mobiles/bbs.php"));
		// The wrong password appears nowhere in the server log, which shows that it was not sent
		// in the request line.
		assertFalse(ForumServer.log().toString().contains("654321"));
		type(a, R.id.password_text, "");
		a.findViewById(R.id.login_btn).performClick();
		// Checked without waiting: an empty password is rejected with a hint before any request is
		// sent.
		assertEquals(a.getString(R.string.login_login_hint), ShadowToast.getTextOfLatestToast());
	}

	/** 记住了一个自动登录的账号时注册：按登录界面同样的设置保存新账号（记住密码即存下密码） */
	@Test
	public void registerFromLoginScreen() throws Exception {
		app.setRemPassword(true);
		app.setAutoLogin(true);
		app.setUserPass("jalrarix", "123456");
		Activity l = launch(new Intent(app, LoginActivity.class));
		l.findViewById(R.id.top_do_btn).performClick();
		// The register button on the login screen starts RegisterActivity and finishes the login
		// screen, so the test launches that intent itself.
		Activity a = launch(shadowOf(l).getNextStartedActivity());
		assertTrue(a instanceof RegisterActivity && l.isFinishing());
		type(a, R.id.username_text, "汉口新人");
		type(a, R.id.password_text, "abcdef");
		type(a, R.id.confirm_password_text, "abcdef");
		type(a, R.id.email_text, "new@forum.example");
		a.findViewById(R.id.register_btn).performClick();
		waitFor(a::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(app.isReady());
		assertEquals("汉口新人", app.getCurrentUser().getUsername());
		// A result of 1 from a fresh login against the server shows that the account really was
		// created with that password.
		assertEquals(1, api().login("汉口新人", "abcdef").getResult());
		// Because remember-password and auto-login were already on, the new credentials replace
		// the stored ones.
		assertEquals("汉口新人:abcdef", app.getUsername() + ":" + app.getPassword());
		assertTrue(app.getAutoLogin());
	}

	@Test
	public void registerRefusesTakenNameAndMismatchedPasswords() throws Exception {
		Activity a = launch(new Intent(app, RegisterActivity.class));
		type(a, R.id.username_text, "jalrarix");
		type(a, R.id.password_text, "abcdef");
		type(a, R.id.confirm_password_text, "abcdeg");
		type(a, R.id.email_text, "x@forum.example");
		a.findViewById(R.id.register_btn).performClick();
		// Mismatched passwords are caught locally, so the toast can be checked at once.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(a, R.id.confirm_password_text, "abcdef");
		a.findViewById(R.id.register_btn).performClick();
		// A name that is already taken is reported by the server, so this one is awaited.
		waitToast("该用户名已被注册");
		assertFalse(app.isReady() || a.isFinishing());
	}

	@Test
	public void logOutFromSideMenu() throws Exception {
		app.setUserPass("jalrarix", "123456");
		app.setAutoLogin(true);
		Activity a = launch(new Intent(app, MainActivity.class));
		TextView title = (TextView) a.findViewById(R.id.title);
		// The title shows the user name once auto-login has completed on its background task.
		waitFor(() -> "jalrarix".equals(title.getText().toString()));
		a.findViewById(R.id.top_back_btn).performClick();
		a.findViewById(R.id.logout_layout).performClick();
		// Logging out runs asynchronously; once it is done the title falls back to the app name
		// and the menu shows the logged-out tip.
		waitFor(() -> !app.isReady());
		assertEquals(a.getString(R.string.app_name), title.getText().toString());
		assertEquals(a.getString(R.string.unlogin_tip), ((TextView) a.findViewById(R.id.username)).getText().toString());
	}
}
