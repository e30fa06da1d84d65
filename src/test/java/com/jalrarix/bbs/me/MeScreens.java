/*
 * Shared steps for the "me" screen tests. main() auto-logs in from stored credentials and waits
 * for the app to be ready; menu() opens the side menu and clicks an entry; list(), rows(), row()
 * and hold() find lists, read their shown text and long-press rows the way a user would. Tests
 * usually call main() first, then menu() to reach a screen, then list() to get its ListView.
 */
package com.jalrarix.bbs.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.ui.MainActivity;
import com.jalrarix.whbbs.activity.R;

import java.time.Duration;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * “我的”各界面测试的共用操作：自动登录进入主界面、点侧滑菜单、读列表显示的文字、长按选菜单项
 */
abstract class MeScreens extends AppTest {

	/** 以记住的账号自动登录并打开主界面；已绑定手机的账号像以前在登录页登录过一样记着手机号 */
	protected Activity main(String name, String pass, String uid, String mobile) throws Exception {
		// Auto-login, stored credentials and the bound mobile must be set before launch so
		// MainActivity finds them when it starts.
		app.setAutoLogin(true);
		app.setUserPass(name, pass);
		app.setUserBindedMobile(uid, mobile);
		Activity main = launch(new Intent(app, MainActivity.class));
		// Polls app.isReady, so callers get a main screen that has finished its start-up work.
		waitFor(app::isReady);
		return main;
	}

	protected Activity main() throws Exception {
		return main("jalrarix", "123456", "1", "13807100001");
	}

	/** 打开侧滑菜单点一项，返回它启动的界面的 Intent（没有则为 null） */
	protected Intent menu(Activity main, int id) {
		// On the main screen top_back_btn opens the side menu, which must be open before an entry
		// is clicked.
		main.findViewById(R.id.top_back_btn).performClick();
		main.findViewById(id).performClick();
		// Runs the work the click posted to the main looper so the started activity can be read;
		// null if the entry started nothing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** 下拉刷新列表里的 ListView */
	protected static ListView list(Activity a, int id) {
		View v = a.findViewById(id);
		// A pull-to-refresh container holds its ListView as child 1; a plain ListView id is
		// returned as is.
		return (ListView) (v instanceof ListView ? v : ((ViewGroup) v).getChildAt(1));
	}

	/** 列表各行（含头尾）显示出的全部文字 */
	protected static String rows(ListView l) {
		StringBuilder b = new StringBuilder();
		// getView with no convertView builds every row, header and footer included, so rows off
		// screen are read too.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			b.append(texts(l.getAdapter().getView(i, null, l))).append('\n');
		return b.toString();
	}

	private static String texts(View v) {
		// Hidden views, invisible or gone, add no text.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// Each TextView adds its text and a space, so texts of one row stay apart in contains
		// checks.
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder b = new StringBuilder();
		// Other views recurse into their children in order; views that are neither add nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** 像用户那样长按第 pos 行（按下，过了长按时间再抬起），返回弹出的菜单（没有则为 null） */
	protected static AlertDialog hold(ListView l, int pos) {
		// Selecting the row and idling 100 ms lays it out as a child, since touches only reach
		// laid-out views.
		l.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Adapter position is turned into a child index by subtracting the first visible position.
		View v = l.getChildAt(pos - l.getFirstVisiblePosition());
		float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down, then one second of main-looper time, longer than the long-press timeout, then up
		// with the same down time.
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		l.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the latest dialog, which may be one shown earlier if this press opened none.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** 第一条显示文字含 text 的行 */
	protected static int row(ListView l, String text) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (texts(l.getAdapter().getView(i, null, l)).contains(text))
				return i;
		// Fails with every row's text, so a missing row is easy to see.
		throw new AssertionError("no row " + text + " in " + rows(l));
	}
}
