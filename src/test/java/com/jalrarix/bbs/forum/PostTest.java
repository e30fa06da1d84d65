/*
 * Drives PostActivity under Robolectric against the API from AppTest. Each test logs in through
 * api(), seeds replies, opens a thread with open(), then clicks and polls with waitFor until the
 * list count or the latest toast matches. Counts are written as 1 + n because adapter position 0
 * holds a non-post row and floors start at position 1. The paging tests expect 20 floors per page,
 * so thread 1002's 3 floors plus 20 seeded replies split into pages of 20 and 3.
 */
package com.jalrarix.bbs.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.model.Post;
import com.jalrarix.bbs.model.Write;
import com.jalrarix.bbs.ui.forum.ThreadsActivity;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.bbs.ui.me.MyFavThread;
import com.jalrarix.bbs.ui.post.BigImgActivity;
import com.jalrarix.bbs.ui.post.PostActivity;
import com.jalrarix.whbbs.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 看帖：楼层、翻页、跳页、刷新、进版块，收藏帖子，看帖子图片 */
@RunWith(RobolectricTestRunner.class)
public class PostTest extends AppTest {

	/**
	 * Passes the thread record read from the API by id as the "thread" extra; callers still wait
	 * for the floors to load.
	 */
	private PostActivity open(String tid) throws Exception {
		Intent i = new Intent(app, PostActivity.class).putExtra("thread", api().getThreadStatusById(tid));
		return (PostActivity) launch(i);
	}

	/**
	 * Needs a logged-in user, since the author uid is taken from app.getCurrentUser().
	 */
	private void reply(String tid, String msg) throws Exception {
		api().addPost(new Write(), app.getCurrentUser().getUid(), null, null, tid, null, null, msg);
	}

	/**
	 * Passes once the latest toast equals the resource string, whatever toasts came before it.
	 */
	private void toast(int res) throws Exception {
		waitFor(() -> app.getString(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void readThreadRefreshAndGoToItsForum() throws Exception {
		app.setUser(api().login("jalrarix", "123456"));
		PostActivity a = open("1002");
		ListView list = a.getListView();
		// Thread 1002 starts with three floors, plus the header row.
		waitFor(() -> list.getCount() == 1 + 3);
		assertEquals("[求助]东湖绿道骑行一圈要多久？", ((TextView) a.findViewById(R.id.post_thread_title)).getText().toString());
		assertEquals("楼主", ((Post) list.getItemAtPosition(1)).getPositionName());
		// A reply added through the API after the first load only shows once the list is reloaded.
		reply("1002", "刚骑完，三个小时");
		// The test relies on top_back_btn reloading the floors in this screen, so the count grows
		// to 1 + 4.
		a.findViewById(R.id.top_back_btn).performClick();
		waitFor(() -> list.getCount() == 1 + 4);
		TextView forum = (TextView) a.findViewById(R.id.posts_forum);
		assertEquals("[武汉茶坊]", forum.getText().toString());
		// The forum label must start ThreadsActivity with forum 101 as its "forum" extra.
		forum.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ThreadsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("101", ((Forum) i.getSerializableExtra("forum")).getFid());
	}

	/** 23 楼分两页：第一页前翻、最后一页后翻、跳到范围外各有提示 */
	@Test
	public void pagingStopsAtFirstAndLastPage() throws Exception {
		app.setUser(api().login("jalrarix", "123456"));
		// 3 existing floors plus 20 replies make 23: page one holds floors 1 to 20 and page two
		// holds 21 to 23.
		for (int n = 0; n < 20; n++)
			reply("1002", "顶" + n);
		PostActivity a = open("1002");
		ListView list = a.getListView();
		waitFor(() -> list.getCount() == 1 + 20);
		// Going back from page one only shows a toast and loads nothing.
		a.findViewById(R.id.button_forward).performClick();
		toast(R.string.post_page_noforward);
		a.findViewById(R.id.button_next).performClick();
		waitFor(() -> list.getCount() == 1 + 3);
		// The first post row of page two is floor 21.
		assertEquals("21", ((Post) list.getItemAtPosition(1)).getPosition());
		a.findViewById(R.id.button_next).performClick();
		toast(R.string.post_page_nonext);
		// The jump popup shows current and total pages; 3 is past the total of 2 and 0 is below 1,
		// each rejected with its own toast while the popup stays open.
		a.findViewById(R.id.button_goto_page).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		View v = pop.getContentView();
		assertEquals("2/2页", ((TextView) v.findViewById(R.id.current_page)).getText().toString());
		EditText page = (EditText) v.findViewById(R.id.page_text);
		page.setText("3");
		v.findViewById(R.id.page_goto).performClick();
		toast(R.string.post_page_end);
		page.setText("0");
		v.findViewById(R.id.page_goto).performClick();
		toast(R.string.post_page_first);
		page.setText("1");
		// A valid page loads page one again and closes the popup.
		v.findViewById(R.id.page_goto).performClick();
		waitFor(() -> list.getCount() == 1 + 20);
		assertFalse(pop.isShowing());
	}

	/** 在第二页点某楼的“只看该作者”：从第一页起只列该作者的楼层 */
	@Test
	public void onlyOneAuthorsPostsFromTheFirstPage() throws Exception {
		app.setUser(api().login("光谷码农", "guanggu"));
		for (int n = 0; n < 20; n++)
			reply("1002", "顶" + n);
		PostActivity a = open("1002");
		ListView list = a.getListView();
		waitFor(() -> list.getCount() == 1 + 20);
		a.findViewById(R.id.button_next).performClick();
		waitFor(() -> list.getCount() == 1 + 3);
		// Builds the first post row of page two from the adapter and presses its only-this-author
		// button.
		list.getAdapter().getView(1, null, list).findViewById(R.id.post_watch_btn).performClick();
		// Floor 2 at position 1, not floor 21, shows the filtered list restarts from page one
		// rather than staying on page two.
		waitFor(() -> "2".equals(((Post) list.getItemAtPosition(1)).getPosition()));
		// Twenty filtered floors fill one page, and every one must be by the logged-in author.
		assertEquals(1 + 20, list.getCount());
		for (int i = 1; i < list.getCount(); i++)
			assertEquals("光谷码农", ((Post) list.getItemAtPosition(i)).getAuthor().getAuthor());
	}

	/** 未登录点收藏去登录；登录后收藏、取消收藏，我的收藏帖列表随之变化 */
	@Test
	public void favouriteThreadShowsInFavouriteList() throws Exception {
		// Logged out, the favourite button starts LoginActivity instead of saving.
		PostActivity a = open("1003");
		a.findViewById(R.id.button_fave).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		app.setUser(api().login("jalrarix", "123456"));
		PostActivity b = open("1003");
		// Thread 1003 has two floors.
		waitFor(() -> b.getListView().getCount() == 1 + 2);
		b.findViewById(R.id.button_fave).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// Each favs() call launches a new list, so the count reflects the server after each
		// toggle.
		assertEquals(1, favs().getCount());
		b.findViewById(R.id.button_fave).performClick();
		waitFor(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, favs().getCount());
	}

	/** “我的收藏”帖子列表 */
	private ListView favs() throws Exception {
		// Loading counts as finished when the pull-to-refresh header's updated-at text in
		// focus_list is no longer empty.
		Activity f = launch(new Intent(app, MyFavThread.class));
		ListView l = FocusTest.list(f);
		waitFor(() -> !((TextView) ((ViewGroup) f.findViewById(R.id.focus_list)).getChildAt(0).findViewById(R.id.pull_to_refresh_updated_at)).getText().toString().isEmpty());
		return l;
	}

	@Test
	public void threadPicturesFullScreen() throws Exception {
		// Thread 1003 has one picture.
		PostActivity a = open("1003");
		a.findViewById(R.id.button_img).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(BigImgActivity.class.getName(), i.getComponent().getClassName());
		Activity big = launch(i);
		TextView page = (TextView) big.findViewById(R.id.tv_page);
		// The page label reads current/total pictures.
		waitFor(() -> "1/1".equals(page.getText().toString()));
		assertEquals(1, ((Gallery) big.findViewById(R.id.gallery)).getCount());
		// 没有图片的帖子
		big = launch(new Intent(app, BigImgActivity.class).putExtra("thread", api().getThreadStatusById("1002")));
		// For thread 1002, which has no pictures, the viewer toasts and finishes itself.
		waitFor(() -> "该帖子下没有图片".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(big.isFinishing());
	}

	/** 阅读权限 50 的帖子：jalrarix（30）打开时服务器不给楼层，提示后关闭；版主（100）能看 */
	@Test
	public void threadAboveUsersPowerShowsNoPosts() throws Exception {
		// Thread 1005 needs a higher read permission than this account has; the server returns no
		// floors and the screen toasts and closes.
		app.setUser(api().login("jalrarix", "123456"));
		PostActivity a = open("1005");
		waitFor(() -> "该贴已经被删除或不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.isFinishing());
		// An account with enough permission sees the single floor.
		app.setUser(api().login("茶坊版主", "admin888"));
		PostActivity b = open("1005");
		waitFor(() -> b.getListView().getCount() == 1 + 1);
	}
}
