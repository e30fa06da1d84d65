/*
 * Tests the "me" lists reached from the side menu: my threads, favourite threads, favourite forums
 * and saved offers. open() checks the screen title and waits for rows; tap() clicks the first row
 * showing a text and returns the intent it started, or null when it started none. Favourites are
 * added through the API before a list is opened, so it loads them on launch.
 */
package com.jalrarix.bbs.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.ui.forum.ThreadsActivity;
import com.jalrarix.bbs.ui.post.PostActivity;
import com.jalrarix.bbs.ui.preferential.PreferentialDetailActivity;
import com.jalrarix.whbbs.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 我的帖子、收藏帖、收藏版、我的优惠（B12–B16）：从侧滑菜单进入 */
@RunWith(RobolectricTestRunner.class)
public class MyContentTest extends MeScreens {

	private ListView open(Activity main, int id, String title) throws Exception {
		Activity a = launch(menu(main, id));
		assertEquals(title, ((TextView) a.findViewById(R.id.top_nav_title)).getText().toString());
		ListView l = list(a, R.id.focus_list);
		// Waits only until at least one row exists.
		waitFor(() -> l.getAdapter().getCount() > 0);
		return l;
	}

	private Intent tap(ListView l, String text) {
		l.performItemClick(null, row(l, text), 0);
		// Null means the click started nothing.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void myThreadsOpenOnlyWithEnoughPower() throws Exception {
		// The list holds only the account's own threads, so another user's thread is absent.
		ListView l = open(main(), R.id.post, "我的帖子");
		String all = rows(l);
		assertTrue(all.contains("东湖绿道骑行一圈要多久？") && all.contains("九成新笔记本电脑转让"));
		assertFalse(all.contains("长江大桥夜景灯光秀时间表"));
		// Tapping the members-only thread starts nothing and toasts that the read permission is
		// too low.
		assertNull(tap(l, "【会员专区】茶坊资深会员交流帖"));
		assertEquals("您的阅读权限不够", ShadowToast.getTextOfLatestToast());
		Intent post = tap(l, "东湖绿道骑行一圈要多久？");
		assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
		// The started PostActivity carries thread 1002 as its "thread" extra.
		assertEquals("1002", ((Thread) post.getSerializableExtra("thread")).getTid());
	}

	@Test
	public void favouriteThreadsAndForums() throws Exception {
		Activity main = main();
		// Thread 1004 and forum 102 become the account's only favourites, so each list has one
		// row.
		api().updateUserFavThread("1", "1004", "add");
		api().updateUserFavForum("1", "102", "add");
		ListView threads = open(main, R.id.favthread_layout, "我的收藏帖");
		assertEquals(1, threads.getAdapter().getCount());
		Intent post = tap(threads, "长江大桥夜景灯光秀时间表");
		assertEquals("1004", ((Thread) post.getSerializableExtra("thread")).getTid());
		ListView forums = open(main, R.id.favforum_layout, "我的收藏版");
		assertEquals(1, forums.getAdapter().getCount());
		Intent forum = tap(forums, "江城美食");
		assertEquals(ThreadsActivity.class.getName(), forum.getComponent().getClassName());
		assertEquals("102", ((Forum) forum.getSerializableExtra("forum")).getFid());
	}

	@Test
	public void savedOffersOpenAndRemoveLeavesTheRest() throws Exception {
		Activity main = main();
		// Offer 3 is saved next to one already saved, giving two rows.
		api().favPreferential(1, "3");
		ListView l = open(main, R.id.preferential_layout, "我的优惠");
		waitFor(() -> l.getAdapter().getCount() == 2);
		Intent detail = tap(l, "蔡林记热干面");
		assertEquals(PreferentialDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the offer's s_id as "pref_s_id".
		assertEquals("2", detail.getStringExtra("pref_s_id"));
		// Item 0 of the long-press menu removes the saved offer.
		shadowOf(hold(l, row(l, "蔡林记热干面"))).clickOnItem(0);
		assertNull(shadowOf(app).getNextStartedActivity()); // 长按只出取消菜单，不打开详情
		waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()) && l.getAdapter().getCount() == 1);
		assertTrue(rows(l).contains("汉街万达影城"));
	}
}
