/*
 * Robolectric tests for the service square: each test starts the square screen or a service
 * screen, clicks a button, launches the intent that click recorded, and waits for data from the
 * stub forum server to reach the views. press turns a click into the launched next screen, and
 * open prepends a fresh square launch to it. choose walks the category picker and hands its result
 * back to the caller. Some tests null the static category caches in CategoriesActivity first,
 * because those fields keep their values between launches. The QR tests draw ZXing-encoded codes
 * into NV21 frames and feed them to the capture screen.
 */
package com.jalrarix.bbs.square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.ui.MainActivity;
import com.jalrarix.bbs.ui.category.CategoriesActivity;
import com.jalrarix.bbs.ui.qrcode.CaptureActivity;
import com.jalrarix.bbs.ui.square.FilmThreadActivity;
import com.jalrarix.bbs.ui.square.ServiceSquareActivity;
import com.jalrarix.whbbs.activity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stub.ForumServer;

/** 广场：各按钮进入的服务（天气、便民电话、跳蚤市场、折扣、婚庆、观影、场馆、火车、地铁、扫码、教练、房贷、优惠） */
@RunWith(RobolectricTestRunner.class)
public class SquareTest extends AppTest {

	/** 在广场页点按钮，打开它启动的界面 */
	private Activity open(int button) throws Exception {
		// Launches a new square screen on every call, so each service under test starts from its
		// own square instance.
		return press(launch(new Intent(app, ServiceSquareActivity.class)), button);
	}

	/**
	 * Robolectric does not really start activities, so the click only records an intent on the
	 * shadow. getNextStartedActivity consumes that intent, which means a second call on the same
	 * screen sees the next one.
	 */
	private static Activity press(Activity square, int button) throws Exception {
		square.findViewById(button).performClick();
		return launch(shadowOf(square).getNextStartedActivity());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ListView list(Activity a, int id) {
		// The ListView is taken as the second child (index 1) of the container with the given id.
		// A layout that reorders those children breaks every list lookup in this class.
		return (ListView) ((ViewGroup) a.findViewById(id)).getChildAt(1);
	}

	private static List<String> rows(ListView lv, int textId) {
		// Each row is built through the adapter with no convertView, so every item is read, not
		// only rows laid out on screen.
		List<String> l = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			l.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(textId)).getText().toString());
		return l;
	}

	private static void click(ListView lv, int pos) {
		// The position is passed as both position and id, so an item listener that reads the id
		// gets the position.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	@Test
	public void weatherShowsTheCitysForecast() throws Exception {
		TabActivity main = (TabActivity) launch(new Intent(app, MainActivity.class));
		main.getTabHost().setCurrentTab(4); // 主界面的“广场”页
		// The square runs inside the tab host's LocalActivityManager, so the button is clicked on
		// that embedded activity rather than on main.
		Activity a = press(main.getLocalActivityManager().getCurrentActivity(), R.id.weather_btn);
		// The title only matches once the forecast for the current city has loaded, so the asserts
		// below never read half-filled views.
		waitFor(() -> text(a, R.id.top_nav_title).equals("武汉天气"));
		assertEquals("26℃", text(a, R.id.d1_temp));
		assertEquals("多云", text(a, R.id.d1_weather));
		assertEquals("22℃~30℃", text(a, R.id.d1_temps0));
		assertEquals("21℃~27℃", text(a, R.id.d2_temps));
		assertTrue(text(a, R.id.d1_ptime).contains("08:00"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.weather_layout).getVisibility());
	}

	@Test
	public void weatherConditionPicksItsPicture() throws Exception {
		Activity a = open(R.id.weather_btn);
		waitFor(() -> text(a, R.id.top_nav_title).endsWith("天气"));
		// Each assert compares the drawable resource id the ImageView was created from, not a
		// bitmap.
		assertEquals(R.drawable.d01, picture(a, R.id.d1_w_img)); // 多云
		assertEquals(R.drawable.d07, picture(a, R.id.d2_w_img)); // 小雨
		assertEquals(R.drawable.d04, picture(a, R.id.d5_w_img)); // 雷阵雨
		// 合肥今天“多云转晴”没有对应的图：图标不显示；没有预报的城市显示“重新加载”
		app.setCityId("HF");
		Activity hf = launch(new Intent(app, a.getClass()));
		waitFor(() -> text(hf, R.id.top_nav_title).equals("合肥天气"));
		assertEquals(View.GONE, hf.findViewById(R.id.d1_w_img).getVisibility());
		assertEquals(View.VISIBLE, hf.findViewById(R.id.d2_w_img).getVisibility());
		app.setCityId("SY");
		Activity sy = launch(new Intent(app, a.getClass()));
		// A city with no forecast shows the reload panel and makes the weather layout INVISIBLE
		// rather than GONE.
		waitFor(() -> sy.findViewById(R.id.reload_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, sy.findViewById(R.id.weather_layout).getVisibility());
	}

	private static int picture(Activity a, int id) {
		ImageView img = (ImageView) a.findViewById(id);
		// Visibility is checked first so a hidden icon fails here instead of reporting whatever
		// drawable it still holds.
		assertEquals(View.VISIBLE, img.getVisibility());
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void servicePhonesByCategoryAndKeyword() throws Exception {
		Activity a = open(R.id.phone_btn);
		ListView lv = list(a, R.id.phone_list);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("公共服务", text(a, R.id.category_selector));
		// Choosing index 1 returns the picker's title, and the phone list then reloads for the new
		// category.
		assertEquals("电话分类", choose(a, 1));
		waitFor(() -> rows(lv, R.id.phone_name).contains("天河机场问询"));
		assertEquals("交通出行", text(a, R.id.category_selector));
		// The keyword search runs inside the chosen category, narrowing its rows to one.
		search(a, R.id.keyword_edt, "机场");
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("天河机场问询", rows(lv, R.id.phone_name).get(0));
	}

	/** 点分类栏进入分类页，选第 pos 项，把结果交回；返回分类页的标题 */
	private static String choose(Activity a, int pos) throws Exception {
		// Robolectric does not deliver activity results by itself. After the item click, the
		// picker's result code and intent are read and passed to receiveResult on the caller;
		// without that step the caller's category never changes. The title is read from the picker
		// after it has set its result.
		a.findViewById(R.id.category_layout).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		Activity cat = launch(pick);
		ListView lv = list(cat, R.id.cate_list);
		// Waits until the picker holds more than pos items so the click at pos is in range.
		waitFor(() -> lv.getAdapter().getCount() > pos);
		click(lv, pos);
		shadowOf(a).receiveResult(pick, shadowOf(cat).getResultCode(), shadowOf(cat).getResultIntent());
		return text(cat, R.id.top_nav_title);
	}

	private static void search(Activity a, int id, String keyword) {
		// The screen searches from its editor action, so the IME search action is sent after the
		// text is set.
		EditText edt = (EditText) a.findViewById(id);
		edt.setText(keyword);
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** 服务器没有便民电话分类：提示加载失败，界面不崩溃 */
	@Test
	public void noPhoneCategoriesShowsLoadError() throws Exception {
		ForumServer.setList("phonecats");
		// Clears the cached categories so the screen has to ask the server instead of reusing a
		// list an earlier test loaded.
		CategoriesActivity.phoneCates = null;
		Activity a = launch(new Intent(app, com.jalrarix.bbs.ui.square.ServicePhoneActivity.class));
		waitFor(() -> a.getString(R.string.load_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tappingAPhoneDialsIt() throws Exception {
		// 第二次打开时分类已缓存，列表照样加载
		Intent intent = new Intent(app, com.jalrarix.bbs.ui.square.ServicePhoneActivity.class);
		ListView first = list(launch(intent), R.id.phone_list);
		waitFor(() -> first.getAdapter().getCount() == 2);
		// The second launch reuses the same intent, so it finds the categories the first launch
		// cached.
		Activity a = launch(intent);
		ListView lv = list(a, R.id.phone_list);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		click(lv, 1);
		Intent dial = shadowOf(a).getNextStartedActivity();
		// Tapping row 1 starts ACTION_DIAL with a tel: URI built from that row's number.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:95598", dial.getData().toString());
	}

	@Test
	public void fleaMarketCategoriesSearchAndPost() throws Exception {
		CategoriesActivity.fleaCates = null; // 分类由跳蚤市场页自己加载
		Activity a = open(R.id.flea_btn);
		ListView lv = list(a, R.id.flea_list);
		// The adapter is null until the first load completes, so it is checked before getCount is
		// called.
		waitFor(() -> CategoriesActivity.fleaCates != null && lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		assertEquals("全部分类", text(a, R.id.category_selector));
		// Index 2 in the picker selects one category, which leaves one thread in the list.
		assertEquals("跳蚤分类", choose(a, 2));
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("家居家电", text(a, R.id.category_selector));
		// The row title carries the category in brackets, while the serialized Thread's subject
		// does not.
		assertEquals("[家居家电]搬家出售冰箱洗衣机", rows(lv, R.id.thread_title).get(0));
		click(lv, 0);
		Thread t = (Thread) shadowOf(a).getNextStartedActivity().getSerializableExtra("thread");
		assertEquals("搬家出售冰箱洗衣机", t.getSubject());
	}

	@Test
	public void emptyKeywordSearchListsTheWholeCategory() throws Exception {
		// Launched directly instead of through the square, with all three threads of the default
		// category listed.
		Activity a = launch(new Intent(app, com.jalrarix.bbs.ui.square.FleaMarketActivity.class));
		ListView lv = list(a, R.id.flea_list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		search(a, R.id.keyword_edt, "笔记本");
		waitFor(() -> lv.getAdapter().getCount() == 1);
		// A keyword of only spaces brings back all three rows, so such a keyword counts as no
		// keyword.
		search(a, R.id.keyword_edt, "  ");
		waitFor(() -> lv.getAdapter().getCount() == 3);
	}

	@Test
	public void threadsByType() throws Exception {
		Activity d = open(R.id.discount_btn); // 未登录也能看
		ListView lv = list(d, R.id.flea_list);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("本地折扣", text(d, R.id.top_nav_title));
		// endsWith is used because the row text has something in front of the subject.
		assertTrue(rows(lv, R.id.thread_title).get(0).endsWith("楚河汉街火锅店五人套餐团购"));
		click(lv, 0);
		assertEquals("楚河汉街火锅店五人套餐团购",
				((Thread) shadowOf(d).getNextStartedActivity().getSerializableExtra("thread")).getSubject());
		Activity s = open(R.id.stadium_btn);
		ListView sl = list(s, R.id.flea_list);
		waitFor(() -> sl.getAdapter().getCount() == 2);
		assertEquals("洪山体育馆羽毛球场地预约攻略", rows(sl, R.id.thread_title).get(1));
		// The film thread list is launched by class here, since film_btn is checked in the next
		// test to open a different screen.
		Activity f = launch(new Intent(app, FilmThreadActivity.class));
		ListView fl = list(f, R.id.flea_list);
		waitFor(() -> fl.getAdapter().getCount() == 2);
		assertEquals("观影指南", text(f, R.id.top_nav_title));
		assertTrue(rows(fl, R.id.thread_title).contains("周末观影：《长江图》武汉首映"));
	}

	@Test
	public void filmButtonOpensWeddingServices() throws Exception {
		// film_btn leads to the screen titled as the wedding service, as the assert on the title
		// below confirms.
		Activity w = open(R.id.film_btn);
		ListView lv = list(w, R.id.flea_list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		assertEquals("婚庆宝", text(w, R.id.top_nav_title));
		assertEquals("江景婚宴酒店推荐合集", rows(lv, R.id.thread_title).get(0));
	}

	/** 婚庆宝按所选分类与关键词过滤 */
	@Test
	public void weddingFiltersByCategoryAndKeyword() throws Exception {
		Activity w = open(R.id.film_btn);
		ListView lv = list(w, R.id.flea_list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		// After index 1 the list empties, and index 0 at the next choose restores all categories
		// before the keyword is applied.
		choose(w, 1); // 数码产品：婚庆宝里没有这一类的帖子
		waitFor(() -> lv.getAdapter().getCount() == 0);
		choose(w, 0); // 全部分类
		search(w, R.id.keyword_edt, "东湖");
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("东湖婚纱外景拍摄经验分享", rows(lv, R.id.thread_title).get(0));
	}

	@Test
	public void trainMetroAndCoachPages() throws Exception {
		Activity t = open(R.id.train_btn);
		assertEquals("http://365.tieyou.com/", shadowOf((WebView) t.findViewById(R.id.show)).getLastLoadedUrl());
		Activity m = open(R.id.metro_btn);
		String url = shadowOf((WebView) m.findViewById(R.id.show)).getLastLoadedUrl();
		assertEquals("file:///android_asset/metro.html", url);
		// Checks that the metro asset the WebView loads exists and holds the expected text.
		assertTrue(new String(app.getAssets().open("metro.html").readAllBytes(), "UTF-8").contains("地铁"));
		Activity c = open(R.id.btn_square_coach);
		assertEquals("教练", text(c, R.id.top_nav_title));
		String coach = shadowOf((WebView) c.findViewById(R.id.webview)).getLastLoadedUrl();
		// The coach page URL is fetched and its bytes decoded as GBK before searching for the
		// text.
		assertTrue(new String(new java.net.URL(coach).openStream().readAllBytes(), "GBK").contains("驾校教练"));
	}

	@Test
	public void loanAndOfferButtons() throws Exception {
		// Only simple class names are compared, so neither screen class needs importing.
		assertEquals("LoanCalActivity", open(R.id.loan_btn).getClass().getSimpleName());
		assertEquals("PreferentialActivity", open(R.id.btn_preferential).getClass().getSimpleName());
	}

	/** 广场选项菜单的“退出”：确认后发出 LOGGED_OUT，打开着的其他界面一同关闭 */
	@Test
	public void menuExitClosesTheOtherScreens() throws Exception {
		// The loan screen is opened first so that another live screen exists for the logout
		// broadcast to close.
		Activity loan = open(R.id.loan_btn);
		Activity square = launch(new Intent(app, ServiceSquareActivity.class));
		// Menu item 2 is the exit entry; it opens the confirm dialog whose OK is clicked next.
		shadowOf(square).clickMenuItem(2);
		ShadowDialog.getLatestDialog().findViewById(com.jalrarix.core.R.id.dialog_button_ok).performClick();
		// Both screens finish only after the LOGGED_OUT broadcast is handled, so the check polls
		// instead of asserting at once.
		waitFor(() -> square.isFinishing() && loan.isFinishing());
	}

	@Test
	public void scanningAQrCodeShowsItsText() throws Exception {
		CaptureActivity a = (CaptureActivity) open(R.id.qrcode_btn);
		SurfaceView sv = (SurfaceView) a.findViewById(R.id.preview_view);
		// Robolectric's SurfaceView never creates a surface, so the test calls surfaceCreated on
		// each registered callback itself. It loops over a copy in case a callback changes the
		// list while running.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(sv)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks()))
			cb.surfaceCreated(holder);
		// The capture screen's camera is private, so reflection reads it; renaming that field
		// breaks this test.
		java.lang.reflect.Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(a);
		// The frame is built at the camera's preview size, so the decoder receives a buffer that
		// matches the width and height it expects.
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame("https://bbs.forum.example/t/1028", size.width, size.height));
		// Decoding and the start of the result screen happen asynchronously, so the test waits for
		// an intent to appear.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Activity r = launch(shadowOf(a).getNextStartedActivity());
		assertEquals("https://bbs.forum.example/t/1028", text(r, R.id.qrcode));
		// A successful scan also finishes the capture screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void frameWithoutCodeKeepsScanning() throws Exception {
		CaptureActivity a = (CaptureActivity) launch(new Intent(app, CaptureActivity.class));
		// 320 × 240 × 3 / 2 = 115200 bytes, the NV21 size of a 320 × 240 frame. The fixed seed 7
		// makes the noise the same on every run.
		byte[] noise = new byte[320 * 240 * 3 / 2];
		new java.util.Random(7).nextBytes(noise);
		assertFalse(a.decode(noise, 320, 240));
		// Runs any work posted to the main looper, so a screen started by mistake would show up in
		// the next check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).peekNextStartedActivity());
		assertFalse(a.isFinishing());
		// decode returns true for a frame holding a code, and the screen then starts with the text
		// in the qrcode extra.
		assertTrue(a.decode(frame("扫码测试", 320, 240), 320, 240));
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("扫码测试", shadowOf(a).getNextStartedActivity().getStringExtra("qrcode"));
	}

	/** 用 ZXing 生成二维码，画成 NV21 预览帧（亮度平面：白底黑码） */
	private static byte[] frame(String text, int w, int h) throws Exception {
		// NV21 is w·h luma bytes followed by w·h/2 chroma bytes. Filling everything with 255 makes
		// the luma plane white, and only luma is drawn. The 200 × 200 matrix is centred: for 320 ×
		// 240 the offsets are (320−200)/2 = 60 and (240−200)/2 = 20. w and h must be at least the
		// matrix size, or the indices leave the luma plane.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
		byte[] data = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(data, (byte) 255);
		int ox = (w - m.getWidth()) / 2, oy = (h - m.getHeight()) / 2;
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y))
					data[(oy + y) * w + ox + x] = 0;
		return data;
	}
}
