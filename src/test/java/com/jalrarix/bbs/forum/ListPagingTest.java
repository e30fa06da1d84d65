/*
 * Checks paging in the "new threads" list against the stub server: page one holds 20 threads, the
 * footer appends page two (7 more threads, the last page) and hides itself, and the header reloads
 * page one only. A failed footer load shows the load-error toast and leaves both the list and the
 * next page number unchanged. The failure is forced by pointing the system HTTP proxy port at port
 * 1 for the duration of the click.
 */
package com.jalrarix.bbs.forum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.ui.index.NewActivity;
import com.jalrarix.whbbs.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 列表任务（BaseListAsyncTask）的分页：下拉回到第 1 页并替换，“更多”接上下一页，出错时列表与页码不变 */
@RunWith(RobolectricTestRunner.class)
public class ListPagingTest extends AppTest {

	@Test
	public void moreAppendsNextPageRefreshReplacesErrorKeepsListAndPage() throws Exception {
		Activity a = launch(new Intent(app, NewActivity.class));
		ViewGroup pull = (ViewGroup) a.findViewById(R.id.focus_list);
		ListView list = (ListView) pull.getChildAt(1);
		// The header at child 0 and the footer at child 2 stand for pull-to-refresh and "more".
		View header = pull.getChildAt(0), footer = pull.getChildAt(2);
		waitFor(() -> list.getCount() == 20);
		footer.performClick();
		waitFor(() -> list.getCount() == 27);
		// Row 20 is the first thread of page index 1, which shows that the new page was appended
		// after the first 20.
		assertEquals(api().getThreadByType("new", 1).get(0).getTid(), ((Thread) list.getItemAtPosition(20)).getTid());
		assertEquals(View.GONE, footer.getVisibility()); // 不足两页，没有更多
		header.performClick();
		// Refreshing drops the appended page rather than keeping 27 rows.
		waitFor(() -> list.getCount() == 20);
		assertEquals(View.VISIBLE, footer.getVisibility());
		// 服务器连不上：提示加载失败，已有的 20 条还在
		String port = System.getProperty("http.proxyPort");
		// With the proxy port at 1 the request cannot connect, so the list task fails; the old
		// value is restored in finally so later requests work.
		System.setProperty("http.proxyPort", "1");
		try {
			footer.performClick();
			waitFor(() -> a.getString(R.string.load_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(20, list.getCount());
		// 页码没有前进：再点“更多”取的仍是第 2 页
		footer.performClick();
		// Getting 27 again shows the failed attempt did not advance the page: the retry fetches
		// page two, not page three.
		waitFor(() -> list.getCount() == 27);
	}
}
