/*
 * Tests the forum screens: the hot, all and favourite tabs of ForumActivity, a forum's sub-forum,
 * thread list and pinned pages, hiding and showing the favourites tab on logout and login, and
 * category picking. Lists are found through FocusTest.list, which takes child 1 of the
 * pull-to-refresh container. Opening a forum is checked through the ThreadsActivity intent that a
 * click leaves queued on the shadow activity.
 */
package com.jalrarix.bbs.forum;

import static com.jalrarix.bbs.forum.FocusTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.Category;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.model.User;
import com.jalrarix.bbs.ui.category.CategoriesActivity;
import com.jalrarix.bbs.ui.forum.FavForumActivity;
import com.jalrarix.bbs.ui.forum.ForumActivity;
import com.jalrarix.bbs.ui.forum.SubForumActivity;
import com.jalrarix.bbs.ui.forum.ThreadsActivity;
import com.jalrarix.bbs.ui.thread.ThreadlistActivity;
import com.jalrarix.bbs.ui.thread.TopThreadActivity;
import com.jalrarix.whbbs.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 版块：热门、全部（分组）、我的收藏，进版块看子版块、主题与置顶贴，选分类 */
@RunWith(RobolectricTestRunner.class)
public class ForumTest extends AppTest {

	/**
	 * Launched once per test and then reused, so several tabs of the same host stay alive
	 * together; JUnit builds a new test object for each test, so it starts null every time.
	 */
	private TabActivity forums;

	private Activity tab(int n) throws Exception {
		if (forums == null)
			forums = (TabActivity) launch(new Intent(app, ForumActivity.class));
		forums.getTabHost().setCurrentTab(n);
		return forums.getLocalActivityManager().getCurrentActivity();
	}

	private static Forum opened(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Consumes the queued intent, so each call checks the next forum opened.
		assertEquals(ThreadsActivity.class.getName(), i.getComponent().getClassName());
		return (Forum) i.getSerializableExtra("forum");
	}

	private static String name(ListView l, int pos) {
		return ((Forum) l.getItemAtPosition(pos)).getName();
	}

	@Test
	public void hotForumsOpenAForum() throws Exception {
		Activity hot = tab(0);
		ListView l = list(hot);
		waitFor(() -> l.getCount() == 3);
		assertEquals("武汉茶坊", name(l, 0));
		l.performItemClick(null, 2, 0);
		assertEquals("楼市房产", opened(hot).getName());
	}

	/** 第一组的版块自动载入，点别的组才去取它的版块 */
	@Test
	public void allForumsByGroupLoadOnTap() throws Exception {
		Activity all = tab(1);
		ExpandableListView l = (ExpandableListView) all.findViewById(R.id.allforum_list);
		ExpandableListAdapter ad = l.getExpandableListAdapter();
		// Group 0 has its 3 forums as soon as the page loads; group 1 has none until it is tapped.
		waitFor(() -> ad.getGroupCount() == 3 && ad.getChildrenCount(0) == 3);
		assertEquals(0, ad.getChildrenCount(1));
		l.performItemClick(null, 2, 0); // 第二组“城市服务”（第 0 行是刷新头）
		waitFor(() -> ad.getChildrenCount(1) == 3);
		assertTrue(l.isGroupExpanded(1));
		// Position 3 is the first row below the group header at position 2, which is now expanded.
		l.performItemClick(null, 3, 0);
		assertEquals("楼市房产", opened(all).getName());
	}

	/** 有子版块的版块默认显示子版块页，另有主题列表与置顶贴 */
	@Test
	public void forumShowsSubForumsThreadsAndPinned() throws Exception {
		// The forum is fetched through the API so the extra holds the same object that the server
		// serves for this category.
		TabActivity t = (TabActivity) launch(new Intent(app, ThreadsActivity.class).putExtra("forum", api().getForum(0, "2").get(0)));
		assertEquals("楼市房产", ((TextView) t.findViewById(R.id.title)).getText().toString());
		Activity sub = t.getLocalActivityManager().getCurrentActivity();
		assertEquals(SubForumActivity.class, sub.getClass());
		// Forums that have sub-forums open on the sub-forum page by default.
		waitFor(() -> list(sub).getCount() == 2);
		list(sub).performItemClick(null, 1, 0);
		assertEquals("租房信息", opened(sub).getName());
		// Tab 0 is the thread list and tab 1 the pinned threads.
		t.getTabHost().setCurrentTab(0);
		Activity threads = t.getLocalActivityManager().getCurrentActivity();
		assertEquals(ThreadlistActivity.class, threads.getClass());
		waitFor(() -> list(threads).getCount() == 3);
		list(threads).performItemClick(null, 0, 0);
		assertEquals("1006", ((Thread) shadowOf(threads).getNextStartedActivity().getSerializableExtra("thread")).getTid());
		// 站务公告：置顶贴页只有置顶的那一帖
		t = (TabActivity) launch(new Intent(app, ThreadsActivity.class).putExtra("forum", api().getForum(0, "3").get(0)));
		t.getTabHost().setCurrentTab(1);
		Activity top = t.getLocalActivityManager().getCurrentActivity();
		assertEquals(TopThreadActivity.class, top.getClass());
		waitFor(() -> list(top).getCount() == 1);
		assertEquals("1001", ((Thread) list(top).getItemAtPosition(0)).getTid());
	}

	/** 登录后“我的收藏”为空时有提示；在热门版块收藏、取消收藏，收藏页随之变化 */
	@Test
	public void favouriteForumShowsInMyFavourites() throws Exception {
		app.setUser(api().login("jalrarix", "123456"));
		Activity fav = tab(2);
		assertEquals(FavForumActivity.class, fav.getClass());
		// The empty hint comes back from a load, so it is awaited.
		waitFor(() -> "您还没有收藏的版块".equals(ShadowToast.getTextOfLatestToast()));
		Activity hot = tab(0);
		waitFor(() -> list(hot).getCount() == 3);
		// Child 0 is the first visible row, which holds the first forum; its button label tells
		// whether that forum is already a favourite.
		Button btn = (Button) list(hot).getChildAt(0).findViewById(R.id.btn_fav);
		assertEquals("收藏", btn.getText().toString());
		btn.performClick();
		// The favourites page updates even while the hot tab is showing, because its activity
		// stays alive in the tab host.
		waitFor(() -> list(fav).getCount() == 1);
		assertEquals("武汉茶坊", name(list(fav), 0));
		assertEquals("取消收藏", btn.getText().toString());
		ShadowToast.reset();
		btn.performClick();
		waitFor(() -> list(fav).getCount() == 0 && "您还没有收藏的版块".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** 退出后再登录：“我的收藏”重新显示，仍只有一个 */
	@Test
	public void loggingInAgainShowsTheOneFavouritesTab() throws Exception {
		app.setUser(api().login("jalrarix", "123456"));
		TabWidget w = ((TabActivity) launch(new Intent(app, ForumActivity.class))).getTabWidget();
		assertEquals(3, w.getTabCount());
		// Logout is simulated by an empty User and the broadcast; idling the main looper delivers
		// the broadcast to the tab host.
		app.setUser(new User());
		app.sendBroadcast(new Intent("com.jalrarix.core.action.LOGGED_OUT_ACCOUNT"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, w.getChildTabViewAt(2).getVisibility());
		app.setUser(api().login("jalrarix", "123456"));
		app.sendBroadcast(new Intent("com.jalrarix.core.action.LOGGED_IN"));
		shadowOf(Looper.getMainLooper()).idle();
		// After logging in again the tab count is still 3, so the favourites tab is made visible
		// again rather than added a second time.
		assertEquals(3, w.getTabCount());
		assertEquals(View.VISIBLE, w.getChildTabViewAt(2).getVisibility());
	}

	/** 三种分类：标题、分类列表，点一项带着它返回（resultCode 1） */
	@Test
	public void pickCategoryReturnsIt() throws Exception {
		// Columns: module extra, expected title, expected row count (header row included) and the
		// category name at position 1.
		String[][] cases = { { "flea", "跳蚤分类", "4", "数码产品" }, { "service_phone", "电话分类", "3", "交通出行" },
				{ "prefrential", "优惠分类", "4", "美食" } };
		for (String[] c : cases) {
			Activity a = launch(new Intent(app, CategoriesActivity.class).putExtra("module", c[0]));
			assertEquals(c[1], ((TextView) a.findViewById(R.id.top_nav_title)).getText().toString());
			ListView l = (ListView) ((ViewGroup) a.findViewById(R.id.cate_list)).getChildAt(1);
			waitFor(() -> l.getCount() == Integer.parseInt(c[2]));
			l.performItemClick(null, 1, 0);
			// A pick returns resultCode 1 with the chosen Category and finishes the screen.
			assertEquals(1, shadowOf(a).getResultCode());
			assertEquals(c[3], ((Category) shadowOf(a).getResultIntent().getSerializableExtra("categorySelected")).getcName());
			assertTrue(a.isFinishing());
		}
	}
}
