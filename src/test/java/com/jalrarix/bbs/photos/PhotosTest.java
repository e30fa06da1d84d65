/*
 * Drives the photo screens under Robolectric against the stub forum server. Each test logs in
 * through the API or stays logged out, then launches the main screen or a detail, theme, comment
 * or upload activity. It clicks views, waits for asynchronous loads or toasts, and checks both the
 * UI and the server's state through api(). Tab pages are reached through each TabActivity's
 * LocalActivityManager, and lists are reached through list(), which unwraps pull-to-refresh
 * containers. Camera, album and crop results are fed back with receiveResult, and withPicture
 * swaps the crop's device path for a real temporary file before the upload screen starts.
 */
package com.jalrarix.bbs.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.User;
import com.jalrarix.bbs.ui.MainActivity;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.whbbs.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.ForumServer;

/** 街拍：A7 主界面相机按钮、P1–P9 图集、详情、赞、保存、删除、评论、我的、专题、上传 */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends AppTest {

	@Before
	public void sdcard() {
		// Runs before every test, since the crop output and saved photos are files under external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** 与 LoginActivity 登录成功时相同 */
	private void login(String name, String pass) {
		// Calls the API directly instead of the login screen; u is dereferenced at once, so a null
		// result throws here.
		User u = api().login(name, pass);
		app.setUser(u);
		app.setUserBindedMobile(u.getUid(), u.getMobile());
	}

	/** 启动主界面并切到街拍选项卡；给了账号时先登录并记住自动登录（主界面启动时会按它重新登录） */
	private TabActivity main(String name, String pass) throws Exception {
		// A null name skips login and leaves the app logged out, which the gallery browsing and
		// logged-out tests rely on.
		if (name != null) {
			login(name, pass);
			app.setRemPassword(true);
			app.setAutoLogin(true);
			app.setUserPass(name, pass);
		}
		TabActivity main = (TabActivity) launch(new Intent(app, MainActivity.class));
		// With the LocalActivityManager shadow in TabPages, switching a tab builds that page's
		// activity the first time and reuses it later.
		main.getTabHost().setCurrentTab(2);
		return main;
	}

	/** 主界面当前选项卡（街拍）的 PhotoActivity */
	private static TabActivity photos(TabActivity main) {
		// Returns whatever page the manager last started, so it is only meaningful after main()
		// has selected the photo tab.
		return (TabActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Selects a sub-tab of the photo page and returns its activity; because TabPages caches pages
	 * by id, revisiting a tab gives back the same instance with its loaded data.
	 */
	private static Activity page(TabActivity tabs, int tab) {
		tabs.getTabHost().setCurrentTab(tab);
		return tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** 下拉刷新容器里的列表/宫格，或普通 AdapterView */
	private static AdapterView<?> list(Activity a, int id) {
		View v = a.findViewById(id);
		// Takes the container's child at index 1 as the list; a view that is neither an
		// AdapterView nor a ViewGroup throws ClassCastException.
		return (AdapterView<?>) (v instanceof AdapterView ? v : ((ViewGroup) v).getChildAt(1));
	}

	private static void waitCount(AdapterView<?> v, int n) throws Exception {
		// A missing adapter counts as not ready, and the count must match exactly rather than
		// reach a minimum, so this can also wait for a list to shrink, as deleteMyOwnPhoto does
		// from 2 to 1.
		waitFor(() -> v.getAdapter() != null && v.getAdapter().getCount() == n);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 等这一提示出现，随后清掉提示，免得下一次等待认出旧的 */
	private static void waitToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	private Intent next() {
		// Each call consumes one recorded intent from the application shadow, so one click must be
		// matched by exactly one call.
		return shadowOf(app).getNextStartedActivity();
	}

	private View popup(int id) {
		PopupWindow p = shadowOf(app).getLatestPopupWindow();
		// Fails here if the latest popup was dismissed or never shown, instead of returning a view
		// from a stale window.
		assertTrue(p.isShowing());
		return p.getContentView().findViewById(id);
	}

	/** 打开图片详情（图集点开一张图时的 Intent）并等它加载完 */
	private Activity detail(String contentid) throws Exception {
		// A from value of 0 is what a gallery click passes; myPhotos shows the my-photos grid
		// passing 1.
		Activity a = launch(new Intent(app, AtlasDetailActivity.class).putExtra("contentid", contentid).putExtra("from", 0));
		// Also waits for the latest-comments list to fill, so only photos that already have
		// comments can be opened this way.
		waitFor(() -> a.findViewById(R.id.txt_loading).getVisibility() == View.GONE && list(a, R.id.listView_shop).getCount() > 0);
		return a;
	}

	/** 相机/相册弹窗里选一张图，再裁剪：设备把结果交回 onActivityResult，返回随后启动的上传界面 */
	private Intent pickAndCrop(Activity a) {
		// Uses the popup the caller's camera button opened; choosing from the album must start a
		// GET_CONTENT pick for a result.
		popup(R.id.btn_choose_photo).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Returns a picked content URI as the gallery would; the activity must then start a crop
		// on exactly that URI.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals("content://media/external/images/media/7", crop.getDataString());
		// Checks a square crop by multiplying the two extras: 1 only when both are 1, and 0 if
		// either is missing, because the default is 0.
		assertEquals(1, crop.getIntExtra("aspectX", 0) * crop.getIntExtra("aspectY", 0));
		// The crop writes to a fixed file under external storage, and that same file is what the
		// upload intent carries.
		assertEquals(Uri.fromFile(new File("/sdcard/whbbs/cc.jpg")), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The crop result carries an empty intent, so the activity has to continue from the output
		// file it named.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
		Intent upload = next();
		assertEquals(UpLoadActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(new File("/sdcard/whbbs/cc.jpg"), upload.getSerializableExtra("file"));
		return upload;
	}

	/** 裁剪出的图片：设备写到 /sdcard 的文件在这里换成临时文件 */
	private static Intent withPicture(Intent upload) throws Exception {
		// The temp file is deleted when the JVM exits.
		File f = File.createTempFile("crop", ".jpg");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Writes a short fixed byte array; savePhotoToPhone uploads such a file as the photo
			// whose save must fail.
			out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
		}
		// Copies the upload intent before replacing the file extra, so the caller's intent keeps
		// the external storage path.
		return new Intent(upload).putExtra("file", f);
	}

	/** 让界面走过一帧（布局出列表的子项） */
	private static void frame() {
		// Advancing the main looper by 100 ms runs pending layout and posted work, so grid
		// children exist before getChildAt is used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** 勾选上传界面里第 pos 个标签/活动 */
	private static void check(Activity a, int grid, int pos) {
		// getChildAt only sees laid-out children, so the frame comes first, and pos counts visible
		// children rather than adapter positions.
		frame();
		((CheckBox) list(a, grid).getChildAt(pos).findViewById(R.id.tab_check)).performClick();
	}

	@Test
	public void cameraButtonPicksCropsAndOpensUpload() throws Exception {
		// The write button needs a logged-in user; loggedOutActionsGoToLogin shows it opening
		// login otherwise.
		TabActivity main = main("jalrarix", "123456");
		main.findViewById(R.id.write_btn).performClick();
		Intent upload = pickAndCrop(main);
		// The upload intent records the main screen as its origin.
		assertEquals("MAINACTIVITY", upload.getStringExtra("from"));
	}

	/** 拍照：相机把照片写进给它的地址，再裁剪，随后打开上传界面 */
	@Test
	public void takingAPhotoCropsItAndOpensUpload() throws Exception {
		Activity main = main("jalrarix", "123456");
		main.findViewById(R.id.write_btn).performClick();
		popup(R.id.btn_take_photo).performClick();
		Intent take = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		// The capture output is a content address, not a file path: it matches the first URI
		// MediaStoreStub hands out, map size 0 plus 1.
		assertEquals("content://media/external/file/1", take.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		// The camera returns no data intent, so the app must go on from the output address it
		// supplied.
		shadowOf(main).receiveResult(take, Activity.RESULT_OK, null);
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		// The crop then works on the file under external storage rather than on the content URI
		// given to the camera.
		assertEquals(Uri.fromFile(new File("/sdcard/whbbs/cc.jpg")), crop.getData());
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals(new File("/sdcard/whbbs/cc.jpg"), next().getSerializableExtra("file"));
	}

	@Test
	public void galleryByTagOpensPhoto() throws Exception {
		// Browsing needs no login.
		TabActivity photos = photos(main(null, null));
		Activity atlas = photos.getLocalActivityManager().getCurrentActivity();
		AdapterView<?> grid = list(atlas, R.id.pull_refresh_grid);
		// The stub gallery starts with six pictures.
		waitCount(grid, 6);
		frame();
		ImageView thumb = (ImageView) grid.getChildAt(0).findViewById(R.id.image);
		// Thumbnails arrive asynchronously, so the test waits until the first one has been decoded
		// into a bitmap.
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
		View tab0 = photos.getTabHost().getTabWidget().getChildTabViewAt(0);
		// Clicking the first tab of the photo page opens a tag popup rather than switching pages.
		tab0.performClick();
		AdapterView<?> tags = (AdapterView<?>) popup(R.id.tab_view);
		assertEquals(6, tags.getCount());
		// Picking tag position 3 relabels the tab and reloads the grid with only that tag's
		// pictures, one in the stub data.
		tags.performItemClick(null, 3, 3);
		assertEquals("美食", ((TextView) tab0.findViewById(R.id.ic_tab)).getText().toString());
		waitCount(grid, 1);
		grid.performItemClick(null, 0, 0);
		Intent open = next();
		assertEquals(AtlasDetailActivity.class.getName(), open.getComponent().getClassName());
		// The clicked item's contentid is passed as a string extra.
		assertEquals("4", open.getStringExtra("contentid"));
	}

	@Test
	public void photoDetailsAndNewestComments() throws Exception {
		Activity a = detail("1");
		waitFor(() -> ((ImageView) a.findViewById(R.id.atlas_detail_pic)).getDrawable() instanceof BitmapDrawable);
		assertEquals("江滩的日落", text(a, R.id.pic_remark));
		assertEquals("风景", text(a, R.id.pic_tab));
		assertEquals("jalrarix", text(a, R.id.user_name));
		assertEquals("(2)", text(a, R.id.comment_num));
		assertEquals("(2)", text(a, R.id.agree_num));
		AdapterView<?> comments = list(a, R.id.listView_shop);
		assertEquals(2, comments.getCount());
		// Position 0 holds the newest comment.
		assertEquals("江滩日落名不虚传", ((com.jalrarix.bbs.model.Comment) comments.getItemAtPosition(0)).getContent());
		// Delete stays hidden in the more menu here; deleteMyOwnPhoto shows the owner getting it.
		assertEquals(View.GONE, popupLayout(a).findViewById(R.id.btn_delete_photo).getVisibility());
	}

	private View popupLayout(Activity a) {
		// Unlike popup(), this returns the newest popup's content without asserting that it is
		// showing.
		a.findViewById(R.id.more_layout).performClick();
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	@Test
	public void likeThenUnlikeRestoresCount() throws Exception {
		login("江城小雨", "xiaoyu2024");
		Activity a = detail("1");
		// This user has not liked photo 1, so the first click adds a like: the count goes from 2
		// to 3.
		a.findViewById(R.id.agree_layout).performClick();
		waitToast("赞成功");
		assertEquals("(3)", text(a, R.id.agree_num));
		assertEquals(a.getString(R.string.text_agree), text(a, R.id.btn_agree));
		// The server's count must change along with the label.
		assertEquals("3", api().getPicInfo("1").getAgree());
		a.findViewById(R.id.agree_layout).performClick();
		waitToast("已取消赞");
		assertEquals("(2)", text(a, R.id.agree_num));
		assertEquals(a.getString(R.string.text_no_agree), text(a, R.id.btn_agree));
		assertEquals("2", api().getPicInfo("1").getAgree());
		// 已赞过的照片：先取消再赞，计数同样回到原值
		login("光谷码农", "guanggu");
		Activity b = detail("1");
		b.findViewById(R.id.agree_layout).performClick();
		waitToast("已取消赞");
		// The second user had already liked the photo, so the first click unlikes it (2 to 1) and
		// the second restores it (1 to 2).
		assertEquals("(1)", text(b, R.id.agree_num));
		b.findViewById(R.id.agree_layout).performClick();
		waitToast("赞成功");
		assertEquals("(2)", text(b, R.id.agree_num));
	}

	/** 保存的是下载到的大图；图片解不出时保存报失败，不留空文件 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savePhotoToPhone() throws Exception {
		login("jalrarix", "123456");
		// Uploads the short byte array from withPicture to get a content id whose picture cannot
		// be decoded; getData gives that id.
		String broken = api().upLoadPic("没拍好", "1", null, (File) withPicture(new Intent()).getSerializableExtra("file")).getData();
		// Enabled only after the direct API upload, so the restriction it sets up applies to the
		// app's own calls from here on.
		noNetworkOnMainThread();
		Activity a = detail("1");
		popupLayout(a).findViewById(R.id.btn_save_photo).performClick();
		waitToast("图片保存成功！保存于/BBS_Download/");
		File[] saved = new File(Environment.getExternalStorageDirectory(), "BBS_Download").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith("whbbs_"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// The saved file must decode to a bitmap 480 pixels wide.
		assertEquals(480, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		Activity b = launch(new Intent(app, AtlasDetailActivity.class).putExtra("contentid", broken));
		// Only the loading label is awaited, because detail() would also wait for comments this
		// new photo does not have.
		waitFor(() -> b.findViewById(R.id.txt_loading).getVisibility() == View.GONE);
		popupLayout(b).findViewById(R.id.btn_save_photo).performClick();
		waitToast("图片保存失败！图片未能下载");
		// The directory still holds one file, so the failed save created nothing.
		assertEquals(1, saved[0].getParentFile().listFiles().length);
	}

	/** 返回键以外的键（如音量键）不关闭详情；关闭后不再收刷新广播 */
	@Test
	public void onlyBackClosesDetail() throws Exception {
		// Built through a controller so the test can drive pause, stop and destroy itself.
		ActivityController<AtlasDetailActivity> c = Robolectric.buildActivity(AtlasDetailActivity.class,
				new Intent(app, AtlasDetailActivity.class).putExtra("contentid", "1")).setup();
		View decor = c.get().getWindow().getDecorView();
		// A volume-up key down must not finish the activity.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(c.get().isFinishing());
		// Back is sent as down then up, and finishing is checked after the up event.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// After destroy, no receiver may remain registered for the detail's refresh action.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.jalrarix.bbs.action.refreshatlasdetail")).isEmpty());
	}

	@Test
	public void deleteMyOwnPhoto() throws Exception {
		// Loads the my-photos tab first, because its grid must shrink after the delete.
		Activity mine = page(photos(main("jalrarix", "123456")), 2);
		AdapterView<?> grid = list(mine, R.id.pull_refresh_grid);
		waitCount(grid, 2);
		Activity a = detail("1");
		popupLayout(a).findViewById(R.id.btn_delete_photo).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("您确定要删除吗？", ((TextView) confirm.findViewById(com.jalrarix.core.R.id.dialog_message)).getText().toString());
		// The confirm dialog comes from the core library's layout, so its ids are that library's.
		confirm.findViewById(com.jalrarix.core.R.id.dialog_button_ok).performClick();
		waitToast("删除成功");
		assertTrue(a.isFinishing());
		// The my-photos grid reloads on its own from 2 items to 1, leaving content 4.
		waitCount(grid, 1);
		assertEquals("4", ((com.jalrarix.bbs.model.Atlas) grid.getItemAtPosition(0)).getContentid());
	}

	@Test
	public void commentAndReply() throws Exception {
		login("江城小雨", "xiaoyu2024");
		Activity d = detail("1");
		d.findViewById(R.id.comment_layout).performClick();
		// The comment button's recorded intent is launched by hand, since started activities are
		// only recorded.
		Activity c = launch(next());
		AdapterView<?> comments = list(c, R.id.listView_comment);
		waitCount(comments, 2);
		((EditText) c.findViewById(R.id.common_edit)).setText("真美");
		c.findViewById(R.id.btn_comment).performClick();
		waitToast("评论成功");
		waitCount(comments, 3);
		// The new comment becomes item 0 and the input is cleared.
		assertEquals("真美", ((com.jalrarix.bbs.model.Comment) comments.getItemAtPosition(0)).getContent());
		assertEquals("", text(c, R.id.common_edit));
		// 点一条评论即回复它
		comments.performItemClick(null, 1, 1);
		assertEquals("回复了@茶坊版主:", text(c, R.id.txt_reply));
		((EditText) c.findViewById(R.id.common_edit)).setText("谢谢");
		c.findViewById(R.id.btn_comment).performClick();
		waitCount(comments, 4);
		// The stored reply content includes the prefix in front of the typed text.
		assertEquals("回复了@茶坊版主:谢谢", ((com.jalrarix.bbs.model.Comment) comments.getItemAtPosition(0)).getContent());
		// 详情页收到广播后刷新评论数与最新评论
		waitFor(() -> "(4)".equals(text(d, R.id.comment_num)));
		// Clicking a comment in the detail's latest list opens the comment screen already replying
		// to that comment's author.
		list(d, R.id.listView_shop).performItemClick(null, 1, 1);
		Activity r = launch(next());
		assertEquals("回复了@江城小雨:", text(r, R.id.txt_reply));
	}

	@Test
	public void emptyCommentIsRefused() throws Exception {
		login("江城小雨", "xiaoyu2024");
		// Gives the comment list the photo, owner and isclick values directly, without going
		// through the detail screen.
		Activity c = launch(new Intent(app, CommentListActivity.class).putExtra("contentid", "1").putExtra("userid", "1")
				.putExtra("username", "jalrarix").putExtra("isclick", "false"));
		((EditText) c.findViewById(R.id.common_edit)).setText("   ");
		c.findViewById(R.id.btn_comment).performClick();
		// Input of only spaces counts as empty, and the refusal toast appears without waiting.
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		// Photo 1 still has its two comments on the server.
		assertEquals(2, api().getSpecialCommentList("CommentList", "1", 0).size());
	}

	@Test
	public void myPhotos() throws Exception {
		Activity mine = page(photos(main("jalrarix", "123456")), 2);
		AdapterView<?> grid = list(mine, R.id.pull_refresh_grid);
		waitCount(grid, 2);
		grid.performItemClick(null, 1, 1);
		Intent open = next();
		assertEquals(AtlasDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("4", open.getStringExtra("contentid"));
		// The detail opened from my photos gets from 1, where detail() passes 0.
		assertEquals(1, open.getIntExtra("from", 0));
	}

	@Test
	public void themesAndEntries() throws Exception {
		// Sub-tab 1 of the photo page lists the themes; the stub has two.
		Activity themes = page(photos(main(null, null)), 1);
		AdapterView<?> l = list(themes, R.id.focus_list);
		waitCount(l, 2);
		l.performItemClick(null, 0, 0);
		Activity s = launch(next());
		waitFor(() -> "武大樱花季".equals(text(s, R.id.event_title)));
		AdapterView<?> grid = list(s, R.id.pull_refresh_grid);
		waitCount(grid, 1);
		// An open theme shows the camera button for joining.
		assertEquals(View.VISIBLE, s.findViewById(R.id.btn_camera).getVisibility());
		s.findViewById(R.id.bt_subject_text).performClick();
		// Tapping the subject button reveals the description, compared after trim.
		assertEquals(View.VISIBLE, s.findViewById(R.id.txt_subject_detail).getVisibility());
		assertEquals("三月樱花开，晒出你镜头里的珞珈山。", text(s, R.id.txt_subject_detail).trim());
		grid.performItemClick(null, 0, 0);
		assertEquals("2", next().getStringExtra("contentid"));
		// 已结束的专题没有“参加”按钮
		Activity ended = launch(new Intent(app, SpecialDetailActivity.class).putExtra("activeid", "2"));
		waitFor(() -> "江城夜色".equals(text(ended, R.id.event_title)));
		assertEquals(View.GONE, ended.findViewById(R.id.btn_camera).getVisibility());
	}

	/** 专题介绍里的图片在后台取得并显示；解不出的图片不让界面崩溃 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void themeTextShowsItsImages() throws Exception {
		// Replaces theme 2's description with a paragraph and two image tags, the second of which
		// cannot be decoded as a picture.
		ForumServer.setSpecialContent("2", "<p>灯光</p><img src=\"http://img.forum-app.example/special/bridge_64x32.png\"/>"
				+ "<img src=\"http://bbs.forum-app.example/coach.php\"/>");
		noNetworkOnMainThread();
		Activity s = launch(new Intent(app, SpecialDetailActivity.class).putExtra("activeid", "2"));
		waitFor(() -> "江城夜色".equals(text(s, R.id.event_title)));
		CharSequence t = ((TextView) s.findViewById(R.id.txt_subject_detail)).getText();
		ImageSpan[] images = ((Spanned) t).getSpans(0, t.length(), ImageSpan.class);
		// Both tags still yield an ImageSpan, so the bad image keeps its place without crashing
		// the screen.
		assertEquals(2, images.length);
		// The first image is decoded to its width of 64 pixels.
		assertEquals(64, ((BitmapDrawable) images[0].getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void uploadToGalleryAndToTheme() throws Exception {
		TabActivity main = main("jalrarix", "123456");
		Activity atlas = photos(main).getLocalActivityManager().getCurrentActivity();
		AdapterView<?> gallery = list(atlas, R.id.pull_refresh_grid);
		// Waiting for the gallery first means the later count of 7 shows that it reloaded.
		waitCount(gallery, 6);
		main.findViewById(R.id.write_btn).performClick();
		Activity up = launch(withPicture(pickAndCrop(main)));
		// The upload screen offers five tags and one theme.
		waitCount(list(up, R.id.tab_gridview), 5);
		waitCount(list(up, R.id.event_gridview), 1);
		// Ticks the tag at visible position 2; uploading with no tag ticked is refused.
		check(up, R.id.tab_gridview, 2);
		((EditText) up.findViewById(R.id.ed_pic_remark)).setText("户部巷的早点");
		up.findViewById(R.id.btn_upload).performClick();
		waitToast("上传成功");
		assertTrue(up.isFinishing());
		// After a successful upload the screen finishes, the gallery reloads from 6 to 7 items,
		// and the popup closes.
		waitCount(gallery, 7);
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		assertEquals("户部巷的早点", api().getPicInfo(((com.jalrarix.bbs.model.Atlas) gallery.getItemAtPosition(0)).getContentid()).getContent());
		// Tag "3" now lists two pictures on the server.
		assertEquals(2, api().getAtlasList("3", 0).size());
		// 作为专题作品上传：专题页的“我要参加”
		Activity s = launch(new Intent(app, SpecialDetailActivity.class).putExtra("activeid", "1"));
		AdapterView<?> entries = list(s, R.id.pull_refresh_grid);
		waitCount(entries, 1);
		// The camera button appears only once the theme has loaded, so the test waits for it.
		waitFor(() -> s.findViewById(R.id.btn_camera).getVisibility() == View.VISIBLE);
		s.findViewById(R.id.btn_camera).performClick();
		Intent theme = pickAndCrop(s);
		assertEquals("1", theme.getStringExtra("activeid"));
		// The upload intent carries the theme id and fromType 1.
		assertEquals(1, theme.getIntExtra("fromType", 0));
		up = launch(withPicture(theme));
		// The theme's name is shown on the event button, already chosen.
		assertEquals("樱花季", text(up, R.id.btn_event));
		waitCount(list(up, R.id.tab_gridview), 5);
		check(up, R.id.tab_gridview, 1);
		up.findViewById(R.id.btn_upload).performClick();
		waitToast("上传成功");
		waitCount(entries, 2);
		// The stub's my-theme list now holds four entries.
		assertEquals(4, api().getMySpecialList(0, true).size());
	}

	@Test
	public void uploadWithoutTagIsRefused() throws Exception {
		login("jalrarix", "123456");
		// Launches the upload screen directly with the temp file, skipping the picker.
		Activity up = launch(withPicture(new Intent(app, UpLoadActivity.class).putExtra("from", "MAINACTIVITY")));
		waitCount(list(up, R.id.tab_gridview), 5);
		up.findViewById(R.id.btn_upload).performClick();
		assertEquals("请选择标签", ShadowToast.getTextOfLatestToast());
		assertFalse(up.isFinishing());
		// The upload is refused at once, the screen stays open, and the gallery still has six
		// pictures.
		assertEquals(6, api().getAtlasList(null, 0).size());
	}

	@Test
	public void loggedOutActionsGoToLogin() throws Exception {
		TabActivity main = main(null, null);
		main.findViewById(R.id.write_btn).performClick();
		// Logged out, the write button starts login instead of the popup.
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		Activity mine = page(photos(main), 2);
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Opening my photos while logged out starts login with tabId 2; the intent is kept so the
		// test can log in through it later.
		assertEquals(2, login.getIntExtra("tabId", 0));
		Activity d = detail("1");
		for (int id : new int[] { R.id.agree_layout, R.id.comment_layout }) {
			d.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		}
		Activity s = launch(new Intent(app, SpecialDetailActivity.class).putExtra("activeid", "1"));
		waitFor(() -> s.findViewById(R.id.btn_camera).getVisibility() == View.VISIBLE);
		s.findViewById(R.id.btn_camera).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		// The blocked like clicks left the server's count at 2.
		assertEquals("2", api().getPicInfo("1").getAgree());
		// 在“我的”引出的登录页登录后，“我的”刷新出自己的图片
		Activity l = launch(login);
		((EditText) l.findViewById(R.id.username_text)).setText("jalrarix");
		((EditText) l.findViewById(R.id.password_text)).setText("123456");
		// TabPages keeps the my-photos page alive, so after this login the same activity reloads
		// its own two pictures.
		l.findViewById(R.id.login_btn).performClick();
		waitCount(list(mine, R.id.pull_refresh_grid), 2);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.pull_refresh_grid).getVisibility());
	}
}
