/*
 * Tests the events tab and the local offers screens against the test API. list() takes the
 * ListView as child 1 of a pull-to-refresh container, rows() reads one TextView id from every
 * adapter row, and tests mix clicks with waitFor polling. Picking a category goes through
 * CategoriesActivity, whose result is handed back by hand with receiveResult; the static
 * CategoriesActivity.prefrentialCates cache changes what PreferentialActivity does on launch.
 */
package com.jalrarix.bbs.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.ui.MainActivity;
import com.jalrarix.bbs.ui.category.CategoriesActivity;
import com.jalrarix.bbs.ui.event.EventActivity;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.bbs.ui.post.PostActivity;
import com.jalrarix.bbs.ui.preferential.PreferentialActivity;
import com.jalrarix.bbs.ui.preferential.PreferentialDetailActivity;
import com.jalrarix.core.image.AsyncImageLoader;
import com.jalrarix.core.image.ImageViewLoadListener;
import com.jalrarix.whbbs.activity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 活动页、本地优惠：浏览、按分类/关键字筛选、详情与拨号、收藏 */
@RunWith(RobolectricTestRunner.class)
public class OffersTest extends AppTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Unlike MeScreens.list, this always takes child 1, so the id must name the container.
	 */
	private static ListView list(Activity a, int id) {
		return (ListView) ((ViewGroup) a.findViewById(id)).getChildAt(1);
	}

	private static List<String> rows(ListView lv, int textId) {
		List<String> l = new ArrayList<>();
		// A list with no adapter yet reads as empty rather than failing.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			l.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(textId)).getText().toString());
		return l;
	}

	private static void click(ListView lv, int pos) {
		// Passes a freshly built row view and uses pos for both position and id.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	private static void search(Activity a, String keyword) {
		EditText edt = (EditText) a.findViewById(R.id.keyword_edt);
		edt.setText(keyword);
		// Sends the search action as the keyboard would, which starts the keyword search.
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private Activity offers() throws Exception {
		return launch(new Intent(app, PreferentialActivity.class));
	}

	private Activity detail(String sid) throws Exception {
		return launch(new Intent(app, PreferentialDetailActivity.class).putExtra("pref_s_id", sid));
	}

	@Test
	public void eventsTabListsEventsAndOpensOne() throws Exception {
		TabActivity main = (TabActivity) launch(new Intent(app, MainActivity.class));
		// Tab 3 of the main screen hosts EventActivity.
		main.getTabHost().setCurrentTab(3);
		Activity ev = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(ev instanceof EventActivity);
		ListView lv = list(ev, R.id.focus_list);
		// Three events are expected.
		waitFor(() -> lv.getAdapter().getCount() == 3);
		List<String> titles = rows(lv, R.id.thread_title);
		assertTrue(titles.contains("【活动】汉马志愿者招募"));
		assertTrue(titles.contains("【活动】武大樱花节摄影大赛报名"));
		click(lv, 0);
		Intent post = shadowOf(ev).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
		// The started PostActivity carries the tapped row's thread, matched by subject.
		assertEquals(titles.get(0), ((Thread) post.getSerializableExtra("thread")).getSubject());
	}

	@Test
	public void browsingOffersOpensAShop() throws Exception {
		// Clearing the static category cache makes the first launch load categories itself; the
		// second launch finds it filled.
		CategoriesActivity.prefrentialCates = null;
		Activity a = offers();
		ListView lv = list(a, R.id.focus_list);
		// Four offers show under the all-categories entry.
		waitFor(() -> "全部分类".equals(text(a, R.id.category_selector)) && lv.getAdapter().getCount() == 4);
		assertEquals("老通城豆皮", rows(lv, R.id.p_shop_name).get(0));
		assertEquals("8.5折", rows(lv, R.id.p_shop_discount).get(0));
		assertEquals("百年老字号三鲜豆皮", rows(lv, R.id.description).get(0));
		click(lv, 2);
		// Row 2 opens offer 3.
		assertEquals("3", shadowOf(a).getNextStartedActivity().getStringExtra("pref_s_id"));
		// 再次进入：分类已缓存，直接按第一个分类加载，后台任务不出错
		List<Throwable> crashes = new ArrayList<>();
		// Errors in background tasks reach the default uncaught handler, not the test thread, so
		// they are collected here.
		java.lang.Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			Activity again = offers();
			ListView lv2 = list(again, R.id.focus_list);
			waitFor(() -> lv2.getAdapter().getCount() == 4);
			assertEquals("全部分类", text(again, R.id.category_selector));
		} finally {
			// Resetting the handler keeps it from affecting later tests.
			java.lang.Thread.setDefaultUncaughtExceptionHandler(null);
		}
		// No background task may have thrown on the cached-category path.
		assertEquals(List.of(), crashes);
	}

	@Test
	public void filteringOffersByCategoryAndKeyword() throws Exception {
		Activity a = offers();
		ListView lv = list(a, R.id.focus_list);
		waitFor(() -> lv.getAdapter().getCount() == 4);
		a.findViewById(R.id.category_layout).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		// The picker is told which module's categories to list.
		assertEquals("prefrential", pick.getStringExtra("module"));
		Activity cats = launch(pick);
		ListView cl = list(cats, R.id.cate_list);
		waitFor(() -> cl.getAdapter().getCount() == 4);
		assertEquals("美食", rows(cl, R.id.cate_name).get(1));
		click(cl, 1);
		assertTrue(cats.isFinishing());
		// Robolectric does not deliver the result by itself, so the picker's result is passed back
		// to the offers screen.
		shadowOf(a).receiveResult(pick, shadowOf(cats).getResultCode(), shadowOf(cats).getResultIntent());
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("美食", text(a, R.id.category_selector));
		// Two offers are in the chosen category.
		assertEquals(List.of("老通城豆皮", "蔡林记热干面"), rows(lv, R.id.p_shop_name));
		search(a, "热干");
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("蔡林记热干面", rows(lv, R.id.p_shop_name).get(0));
		// 关键字只在所选分类里找：影城不属美食
		search(a, "影城");
		// No match empties the list and shows a no-data toast.
		waitFor(() -> lv.getAdapter().getCount() == 0);
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
		// An empty keyword brings back every offer in the category.
		search(a, "");
		waitFor(() -> lv.getAdapter().getCount() == 2);
	}

	@Test
	public void offerDetailsAndCallingTheShop() throws Exception {
		// 设置了“不显示图片”时只留占位图
		app.setPostDntShowImg(true);
		// With images off, the shop picture stays a placeholder and never becomes a
		// BitmapDrawable.
		Activity noPic = detail("1");
		waitFor(() -> text(noPic, R.id.txt_shopname).equals("老通城豆皮"));
		app.setPostDntShowImg(false);
		Activity d = detail("1");
		waitFor(() -> ((ImageView) d.findViewById(R.id.imv_pic)).getDrawable() instanceof BitmapDrawable);
		assertFalse(((ImageView) noPic.findViewById(R.id.imv_pic)).getDrawable() instanceof BitmapDrawable);
		assertEquals("江汉区中山大道1号", text(d, R.id.txt_addr));
		assertTrue(text(d, R.id.txt_discount_description).contains("8.5折"));
		assertTrue(text(d, R.id.txt_discount_description).endsWith("堂食豆皮八五折，外卖除外"));
		// The valid date is shown as yyyy-MM-dd.
		assertTrue(text(d, R.id.txt_valid_date).matches("\\d{4}-\\d\\d-\\d\\d"));
		// The phone row starts a dial intent with the shop's tel: URI and does not call.
		d.findViewById(R.id.tel_layout).performClick();
		Intent dial = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:027-82834559", dial.getDataString());
		// Unknown offer 99 fails to load, toasts and closes.
		Activity missing = detail("99");
		waitFor(() -> missing.isFinishing());
		assertEquals("数据加载失败", ShadowToast.getTextOfLatestToast());
	}

	/** 没有 SD 卡时店铺图直接从网络流解码；加载完加载线程即结束；加载失败时通知调用者 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shopPictureWithoutSdCard() throws Exception {
		// Counts loader threads first, so ones left from earlier tests do not fail the check.
		long loaders = loaderThreads();
		// With storage removed, the picture is decoded straight from the network stream.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity d = detail("1");
		waitFor(() -> ((ImageView) d.findViewById(R.id.imv_pic)).getDrawable() instanceof BitmapDrawable);
		// Once loaded, the extra loader thread must end, bringing the count back down.
		waitFor(() -> loaderThreads() <= loaders);
		AtomicBoolean failed = new AtomicBoolean();
		// A load from an address that returns no image must call imageLoadedFailure.
		new AsyncImageLoader(d).loadDrawable(new ImageView(d), "http://bbs.forum.example/none.png", new ImageViewLoadListener() {
			public void imageLoading() {
			}

			public void imageLoaded(Bitmap bitmap, String imageUrl) {
			}

			public void imageLoadedFailure() {
				failed.set(true);
			}
		}, 1);
		waitFor(failed::get);
	}

	/**
	 * Counts live threads named image_loader.
	 */
	private static long loaderThreads() {
		return java.lang.Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("image_loader")).count();
	}

	@Test
	public void savingAnOfferNeedsLoginAndSticks() throws Exception {
		Activity d = detail("4");
		// The save button turns enabled once the offer has loaded.
		waitFor(() -> d.findViewById(R.id.btn_save).isEnabled());
		d.findViewById(R.id.btn_save).performClick();
		// Logged out, saving starts LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		app.setUser(api().login("jalrarix", "123456"));
		d.findViewById(R.id.btn_save).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// After saving, the button is disabled and the offer is in the account's saved list.
		assertFalse(d.findViewById(R.id.btn_save).isEnabled());
		assertTrue(api().getMyPreferentialList(0).stream().anyMatch(s -> s.getS_id().equals("4")));
		// Reopening an already saved offer keeps the button disabled.
		Activity again = detail("4");
		waitFor(() -> text(again, R.id.txt_shopname).equals("江滩美发沙龙"));
		assertFalse(again.findViewById(R.id.btn_save).isEnabled());
	}
}
