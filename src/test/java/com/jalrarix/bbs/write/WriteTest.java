/*
 * Robolectric tests of replying, starting threads, quick posting, attaching pictures and the
 * checks made before a post is sent. Each test signs in, through api() or through saved
 * credentials, and opens screens from the intents that earlier screens recorded. It then clicks
 * views and checks toasts, result codes and data read back through api(). Robolectric only records
 * the activities a screen starts, so started() pulls the wanted intent from that record and
 * launch() is given it; results for startActivityForResult are fed back by hand with
 * receiveResult. send() and newThread() wait on finishing and button readiness, so assertions do
 * not run ahead of the screens.
 */
package com.jalrarix.bbs.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.TextView;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.model.Post;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.ui.MainActivity;
import com.jalrarix.bbs.ui.forum.ThreadsActivity;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.bbs.ui.post.PostActivity;
import com.jalrarix.bbs.ui.post.QuickPostActivity;
import com.jalrarix.bbs.ui.post.WriteActivity;
import com.jalrarix.whbbs.activity.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A21 回复、A23 发新帖、A24 快速发帖、A25 附图，以及发帖前的各项检查 */
@RunWith(RobolectricTestRunner.class)
public class WriteTest extends AppTest {

	private void login(String name, String pass) {
		// Puts the account returned by api().login on the app, so a test starts signed in without
		// passing through LoginActivity; writingWhileLoggedOutGoesToLogin shows what happens when
		// this is skipped.
		app.setUser(api().login(name, pass));
	}

	private Forum teaHouse() throws Exception {
		// The tests expect this first recommended forum to be 武汉茶坊, and postNewThreadInForum reads
		// its new thread back under fid "101".
		return api().getForumByType("recom", 0).get(0);
	}

	private static EditText edit(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	private static String text(Activity a, int id) {
		// The cast covers any TextView subclass, so it also reads EditText fields and the
		// tag_spinner label.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 下一个被启动的指定界面 */
	private static Intent started(Activity a, Class<?> cls) {
		// Each call pops intents off the shadow's queue, so intents for other classes are consumed
		// and lost to later calls; running out gives null, which whoMayNotPostAndWhereNot uses to
		// prove nothing was started.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			if (i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	private static void send(Activity a, String content) throws Exception {
		edit(a, R.id.post_content).setText(content);
		a.findViewById(R.id.top_do_btn).performClick();
		// Blocks until the screen finishes, so this suits only sends that are expected to succeed;
		// titleAndContentChecks presses the button directly for refused sends.
		waitFor(a::isFinishing);
	}

	private Activity newThread(Forum f) throws Exception {
		Activity a = launch(new Intent(app, WriteActivity.class).putExtra("forum", f));
		// The tests treat a clickable send button as the sign that the screen has finished
		// loading.
		waitFor(() -> a.findViewById(R.id.top_do_btn).isClickable());
		return a;
	}

	private Intent reply(String tid) throws Exception {
		// Builds the reply intent without launching it; the thread is fetched fresh, so it carries
		// its current status.
		return new Intent(app, WriteActivity.class).putExtra("from_type", "post_reply").putExtra("thread", api().getThreadStatusById(tid));
	}

	@Test
	public void postNewThreadInForum() throws Exception {
		login("jalrarix", "123456");
		Activity threads = launch(new Intent(app, ThreadsActivity.class).putExtra("forum", teaHouse()));
		threads.findViewById(R.id.write_btn).performClick();
		// The write button only recorded an intent; the screen is launched here from that intent.
		Activity a = launch(started(threads, WriteActivity.class));
		waitFor(() -> a.findViewById(R.id.top_do_btn).isClickable());
		assertEquals("武汉茶坊", text(a, R.id.forum_text));
		a.findViewById(R.id.tag_spinner).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 第0项是“请选择分类”
		assertEquals("求助", text(a, R.id.tag_spinner));
		edit(a, R.id.post_title).setText("汉阳哪里停车方便");
		send(a, "周末去琴台大剧院，求推荐停车场");
		// After the success toast, the PostActivity intent carries the new Thread, whose subject
		// must match the title typed above.
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		Thread t = (Thread) started(a, PostActivity.class).getSerializableExtra("thread");
		assertEquals("汉阳哪里停车方便", t.getSubject());
		// 新帖出现在版块列表与本人的帖子里，带上所选分类
		Thread first = api().getThread("101", 0).get(0);
		// The newest entry of forum 101 must be the thread just sent, carrying the category picked
		// in the dialog.
		assertEquals(t.getTid(), first.getTid());
		assertEquals("求助", first.getTag());
		assertEquals(t.getTid(), api().getThreadByUid(app.getCurrentUser().getUid(), 0).get(0).getTid());
	}

	@Test
	public void replyToThread() throws Exception {
		login("jalrarix", "123456");
		Thread t = api().getThreadStatusById("1002");
		ListActivity post = (ListActivity) launch(new Intent(app, PostActivity.class).putExtra("thread", t));
		// Thread 1002 shows three list items before the reply.
		waitFor(() -> post.getListAdapter().getCount() == 3);
		post.findViewById(R.id.top_do_btn).performClick();
		// PostActivity opens the writer for a result; req is kept so that the result can be handed
		// back to it below.
		IntentForResult req = shadowOf(post).getNextStartedActivityForResult();
		Activity a = launch(req.intent);
		assertEquals("回复：" + t.getSubject(), text(a, R.id.post_title));
		send(a, "绿道全程骑下来大概三个小时");
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		// The writer must set RESULT_OK before finishing; PostActivity relies on it to reload.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Robolectric does not deliver the result itself; receiveResult calls PostActivity's
		// onActivityResult, which leads to the reload awaited next.
		shadowOf(post).receiveResult(req.intent, Activity.RESULT_OK, null);
		waitFor(() -> post.getListAdapter().getCount() == 4);
		Post last = (Post) post.getListAdapter().getItem(3);
		assertEquals("绿道全程骑下来大概三个小时", last.getMessage());
		// The first post is not a reply: the list goes from three items to four, yet replies reads
		// "3".
		assertEquals("3", api().getThreadStatusById("1002").getReplies());
	}

	@Test
	public void quickPostPicksForumThenWrites() throws Exception {
		app.setUserPass("jalrarix", "123456");
		// With stored credentials and auto-login on, MainActivity signs in by itself; the username
		// showing in the title marks that the login is done.
		app.setAutoLogin(true);
		Activity main = launch(new Intent(app, MainActivity.class));
		waitFor(() -> "jalrarix".equals(text(main, R.id.title)));
		main.findViewById(R.id.write_btn).performClick();
		Activity q = launch(started(main, QuickPostActivity.class));
		ExpandableListView list = (ExpandableListView) q.findViewById(R.id.allforum_list);
		// The forum list loads after launch, so wait until the first group has children.
		waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) > 0);
		assertEquals("推荐版块", ((Forum) list.getExpandableListAdapter().getGroup(0)).getName());
		// Flat positions count headers, then the group row, then its children: with no headers the
		// group row is 0 and its second child is 2. This assumes the first group is expanded and
		// that position also indexes the visible children.
		int child = list.getHeaderViewsCount() + 2; // 第一组的第二个版块
		list.performItemClick(list.getChildAt(child), child, 0);
		Activity a = newThread((Forum) started(q, WriteActivity.class).getSerializableExtra("forum"));
		assertEquals("江城美食", text(a, R.id.forum_text));
		edit(a, R.id.post_title).setText("汉街新开的烧烤店");
		send(a, "味道不错");
		// The new thread must now head the list of fid "102", the forum opened above.
		assertEquals("汉街新开的烧烤店", api().getThread("102", 0).get(0).getSubject());
	}

	/** 选图：点“图片”，在弹出框中选相册，相册交回图片，裁剪写出文件后交回 */
	private void attach(Activity a, File picked) throws Exception {
		a.findViewById(R.id.button_album).performClick();
		// The choice between camera and album is shown in a PopupWindow, reached through the
		// shadow application.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_choose_photo).performClick();
		IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// Answer the gallery request as a picker would, with a file Uri of the chosen image.
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(picked.getPath(), crop.intent.getData().getPath());
		// The screen expects the crop tool to write its output to EXTRA_OUTPUT. The test plays
		// that tool by copying the picture there, creating the parent folders first because
		// Files.copy fails without them.
		File out = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.getParentFile().mkdirs();
		Files.copy(picked.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The result intent is empty; only the file written above carries the picture.
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void attachUpToThreePictures() throws Exception {
		login("jalrarix", "123456");
		File picked = File.createTempFile("pick", ".jpg");
		// A real, tiny JPEG rather than an empty file, so the screen gets a readable image.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		Activity a = launch(reply("1004"));
		Gallery gallery = (Gallery) a.findViewById(R.id.gallery_pic_layout);
		for (int n = 1; n <= 3; n++) {
			attach(a, picked);
			// The lambda below needs an effectively final copy of n.
			int count = n;
			waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == count);
			assertEquals(a.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
		}
		// After the third picture, button_photo is hidden and button_album answers only with a
		// toast.
		assertEquals(View.GONE, a.findViewById(R.id.button_photo).getVisibility());
		a.findViewById(R.id.button_album).performClick();
		assertEquals("最多只能上传三张图片", ShadowToast.getTextOfLatestToast());
		// 在图片横条上删去第一张
		gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.img_delete).performClick();
		waitFor(() -> gallery.getAdapter().getCount() == 2);
		// Dropping below three pictures shows button_photo again.
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_photo).getVisibility());
		// After the first picture is removed, item 1 is the last of the two that remain; it must
		// reach the server.
		String kept = (String) gallery.getAdapter().getItem(1);
		send(a, "附两张图");
		List<Post> posts = api().getPostList("1004", null, 101, 0, true).getPosts();
		String msg = posts.get(posts.size() - 1).getMessage();
		// Two img tags split the message into three pieces, e.g. "附两张图<br/>", then one piece per
		// picture, so exactly the two remaining pictures were sent.
		assertTrue(msg.startsWith("附两张图") && msg.contains(kept) && msg.split("<img").length == 3);
	}

	@Test
	public void titleAndContentChecks() throws Exception {
		login("jalrarix", "123456");
		Activity a = newThread(teaHouse());
		// With nothing typed, the title check comes first.
		a.findViewById(R.id.top_do_btn).performClick();
		assertEquals("您还没有输入标题哦", ShadowToast.getTextOfLatestToast());
		EditText title = edit(a, R.id.post_title);
		// Exactly 40 characters, with the cursor placed at the end, so the remaining-count label
		// reads "0".
		title.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
		title.setSelection(40);
		assertEquals("0", text(a, R.id.title_num));
		// Typing a 41st character is refused with a toast, and the title stays at 40.
		title.getText().insert(40, "多"); // 输入第41个字
		assertEquals("你输入的字数已经超过了限制！", ShadowToast.getTextOfLatestToast());
		assertEquals(40, title.length());
		// With the title now filled, the empty content is what stops the send, and the screen
		// stays open.
		a.findViewById(R.id.top_do_btn).performClick();
		assertEquals("您还没有输入内容哦", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void whoMayNotPostAndWhereNot() throws Exception {
		login("江城小雨", "xiaoyu2024"); // groupid 8，未绑定手机
		Activity post = launch(new Intent(app, PostActivity.class).putExtra("thread", api().getThreadStatusById("1002")));
		post.findViewById(R.id.top_do_btn).performClick();
		// PostActivity refuses before opening the writer, so no WriteActivity intent is queued.
		assertEquals(post.getString(R.string.user_inactive_text), ShadowToast.getTextOfLatestToast());
		assertNull(started(post, WriteActivity.class));
		// Opening the writer directly is refused as well, and the screen closes itself.
		Activity a = launch(reply("1002"));
		assertEquals("您的账户未激活或被禁止发言", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// 不许发帖的版块
		login("jalrarix", "123456");
		Forum notice = api().getForum(0, "3").get(0);
		Activity b = launch(new Intent(app, WriteActivity.class).putExtra("forum", notice));
		// Wait for finishing, so the refusal may come after launch returns.
		waitFor(b::isFinishing);
		assertEquals(b.getString(R.string.post_forum_forbid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void writingWhileLoggedOutGoesToLogin() throws Exception {
		// No login call precedes this, so the writer finds no user and queues LoginActivity.
		ActivityController<WriteActivity> c = Robolectric.buildActivity(WriteActivity.class, reply("1002")).setup();
		assertNotNull(started(c.get(), LoginActivity.class));
		c.pause().resume(); // 从登录页返回仍未登录
		// Resuming while still signed out closes the writer.
		assertTrue(c.get().isFinishing());
	}
}
