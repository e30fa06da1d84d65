/*
 * Exercises the three home-page tabs against the stub server: the focus page with its slide
 * flipper, headline and thread list, then the hot and new thread lists, paging, opening threads
 * and the read-power check. Each tab(n) call launches a fresh IndexActivity and returns the child
 * activity shown by the selected tab. Threads are opened by clicks, and the resulting PostActivity
 * intent is read from the shadow activity. One test reads a private thread field by reflection to
 * check that it stops when the activity is destroyed.
 */
package com.jalrarix.bbs.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.ui.index.FocusActivity;
import com.jalrarix.bbs.ui.index.HotActivity;
import com.jalrarix.bbs.ui.index.IndexActivity;
import com.jalrarix.bbs.ui.index.NewActivity;
import com.jalrarix.bbs.ui.post.PostActivity;
import com.jalrarix.whbbs.activity.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.ForumServer;

/** 首页三个标签：茶坊聚焦、江城热点、茶坊新帖 */
@RunWith(RobolectricTestRunner.class)
public class FocusTest extends AppTest {

	/** 首页的第 n 个标签页 */
	private Activity tab(int n) throws Exception {
		TabActivity index = (TabActivity) launch(new Intent(app, IndexActivity.class));
		index.getTabHost().setCurrentTab(n);
		return index.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * The pull-to-refresh container holds the header at child 0, the list at child 1 and the
	 * "more" footer at child 2.
	 */
	static ListView list(Activity a) {
		return (ListView) ((ViewGroup) a.findViewById(R.id.focus_list)).getChildAt(1);
	}

	static Thread opened(Activity a) {
		// getNextStartedActivity removes the intent from the queue, so each call checks the next
		// thread opened.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), i.getComponent().getClassName());
		return (Thread) i.getSerializableExtra("thread");
	}

	@Test
	public void focusShowsSlidesHeadlineAndThreads() throws Exception {
		Activity a = tab(0);
		assertEquals(FocusActivity.class, a.getClass());
		ListView list = (ListView) a.findViewById(R.id.focus_list);
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.focus_viewflipper);
		TextView headline = (TextView) a.findViewById(R.id.top_title);
		// 24 rows: 3 rows before the 20 threads, plus 1 "more" row at the end.
		waitFor(() -> flipper.getChildCount() == 4 && list.getCount() == 3 + 20 + 1 && headline.length() > 0);
		assertEquals("武汉茶坊客户端1.0上线，欢迎反馈", headline.getText().toString());
		// 点轮播图（第一张是樱花节活动帖）
		View slide = flipper.getChildAt(0).findViewById(R.id.focus_image);
		long t = SystemClock.uptimeMillis();
		// A down-up pair at the same spot counts as a tap on the first slide, and the slide opens
		// its thread.
		slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("1015", opened(a).getTid());
		a.findViewById(R.id.top_title_layout).performClick();
		assertEquals("1001", opened(a).getTid());
		// Position 3 is the first thread row after the 3 leading rows, so it must be the first
		// thread of page 0.
		list.performItemClick(null, 3, 0);
		Thread first = opened(a);
		assertEquals(first.getTid(), api().getThreadByType("index", 0).get(0).getTid());
		// 列表底部“更多”
		list.performItemClick(null, list.getCount() - 1, 0);
		// 30 rows are the 3 leading rows plus 20 + 7 threads; the "more" row is gone because there
		// is no further page.
		waitFor(() -> list.getCount() == 3 + 27);
	}

	/** 服务器给了六张轮播图（多于五个指示点）：可以一张张翻过去再回到第一张；没有轮播图时翻动也不出错 */
	@Test
	public void sixSlidesFlingThroughNoneStayStill() throws Exception {
		JSONObject[] six = new JSONObject[6];
		for (int i = 0; i < six.length; i++)
			six[i] = new JSONObject().put("tid", 1001 + i).put("attachment", "http://img.forum-app.example/slide/s" + i + "_640x320.png");
		ForumServer.setList("slides", six);
		ViewFlipper flipper = (ViewFlipper) tab(0).findViewById(R.id.focus_viewflipper);
		waitFor(() -> flipper.getChildCount() > 0);
		int n = flipper.getChildCount();
		for (int i = 1; i <= n; i++) {
			fling(flipper, -150);
			// Each left fling moves forward one slide, and after the last slide it wraps around:
			// with n = 6 the sixth fling shows child 6 % 6 = 0.
			assertEquals(i % n, flipper.getDisplayedChild());
		}
		fling(flipper, 150);
		// From slide 0 a right fling wraps backwards to the last slide, n - 1 = 5.
		assertEquals(n - 1, flipper.getDisplayedChild());
		// Calling setList with no items empties the slide list for the next launch.
		ForumServer.setList("slides");
		ViewFlipper none = (ViewFlipper) tab(0).findViewById(R.id.focus_viewflipper);
		// drain makes sure the empty slide list has been loaded before the flings.
		drain();
		fling(none, 150);
		fling(none, -150);
		assertEquals(0, none.getChildCount());
	}

	/** 手指在 v 上横向划过 dx（负数向左） */
	private static void fling(View v, int dx) {
		long t = SystemClock.uptimeMillis();
		// Starting from the side opposite the direction of travel keeps the gesture inside the
		// view; dx = -150 moves from x = 250 through 175 to 100.
		int x = dx < 0 ? 250 : 50;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 50, 0));
	}

	/** 关掉聚焦页后，轮播图的自动播放线程随之停止 */
	@Test
	public void closingFocusStopsAutoPlay() throws Exception {
		ActivityController<FocusActivity> c = Robolectric.buildActivity(FocusActivity.class).setup();
		java.lang.reflect.Field f = FocusActivity.class.getDeclaredField("autoPlayThread");
		f.setAccessible(true);
		// The thread is created after setup, so the test waits for the field to be set before it
		// reads it.
		waitFor(() -> f.get(c.get()) != null);
		java.lang.Thread autoPlay = (java.lang.Thread) f.get(c.get());
		assertTrue(autoPlay.isAlive());
		// The activity goes through pause, stop and destroy in lifecycle order, the same order as
		// when a user closes the page.
		c.pause().stop().destroy();
		waitFor(() -> !autoPlay.isAlive());
	}

	@Test
	public void hotAndNewListThreadsAndOpenThem() throws Exception {
		Activity hot = tab(1);
		assertEquals(HotActivity.class, hot.getClass());
		waitFor(() -> list(hot).getCount() == 20);
		list(hot).performItemClick(null, 0, 0);
		// Hot list position 0 has no leading rows, so it matches item 0 of the cityhotspot page.
		assertEquals(api().getThreadByType("cityhotspot", 0).get(0).getTid(), opened(hot).getTid());
		Activity fresh = tab(2);
		assertEquals(NewActivity.class, fresh.getClass());
		waitFor(() -> list(fresh).getCount() == 20);
		list(fresh).performItemClick(null, 1, 0);
		assertEquals(api().getThreadByType("new", 0).get(1).getTid(), opened(fresh).getTid());
	}

	/** 会员专区帖（阅读权限 50）：jalrarix（30）在新帖里点它得到提示，热点里点它没有反应 */
	@Test
	public void threadAboveUsersPowerIsNotOpened() throws Exception {
		app.setUser(api().login("jalrarix", "123456"));
		// The new tab (2) is checked before the hot tab (1); each runs on its own freshly launched
		// IndexActivity.
		for (int n : new int[] { 2, 1 }) {
			Activity a = tab(n);
			waitFor(() -> list(a).getCount() == 20);
			((ViewGroup) a.findViewById(R.id.focus_list)).getChildAt(2).performClick();
			waitFor(() -> list(a).getCount() == 27);
			int pos = 0;
			while (!"1005".equals(((Thread) list(a).getItemAtPosition(pos)).getTid()))
				pos++;
			// Clearing the toasts first means a null toast really proves that the hot list showed
			// nothing.
			ShadowToast.reset();
			list(a).performItemClick(null, pos, 0);
			assertNull(shadowOf(a).getNextStartedActivity());
			// Both tabs refuse to open the thread, but only the new tab shows the read-power
			// toast.
			assertEquals(n == 2 ? "您的阅读权限不够" : null, ShadowToast.getTextOfLatestToast());
		}
	}
}
