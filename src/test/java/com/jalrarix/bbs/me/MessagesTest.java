/*
 * Tests private messages and system notices in MessageActivity, a TabActivity reached from the
 * side menu. Tab 0 lists conversations and tab 1 system notices, each in a pull-to-refresh list
 * inside the tab's current child activity. Tests open a row into ChatActivity, send, copy and
 * delete through the long-press menus from hold(), and check both the rows shown and the API.
 */
package com.jalrarix.bbs.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.bbs.model.Message;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.bbs.ui.me.ChatActivity;
import com.jalrarix.bbs.ui.me.MessageActivity;
import com.jalrarix.whbbs.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 私信与系统消息（B5–B11）：从侧滑菜单进入 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends MeScreens {

	/** 侧滑菜单“我的消息”→ 标签页 0 私信会话 */
	private ListView conversations(Activity main) throws Exception {
		// menu() returns the intent the side menu started, which is then launched here.
		TabActivity msg = (TabActivity) launch(menu(main, R.id.msg_layout));
		// The list lives in the tab's embedded child activity, not in the TabActivity itself.
		ListView l = list(msg.getLocalActivityManager().getCurrentActivity(), R.id.message_user_list);
		waitFor(() -> l.getAdapter().getCount() > 0);
		return l;
	}

	private Activity chat(ListView l, String who) throws Exception {
		// Clicks the first row showing the name, then launches the activity that click started.
		l.performItemClick(null, row(l, who), 0);
		Activity chat = launch(shadowOf(app).getNextStartedActivity());
		// Waits for more than one chat row, since the chat list can also hold a non-message row at
		// the top.
		waitFor(() -> list(chat, R.id.chat_list).getAdapter().getCount() > 1);
		return chat;
	}

	@Test
	public void readConversationsAndSendMessage() throws Exception {
		Activity main = main();
		// The unread icon shows once the main screen has fetched unread messages.
		waitFor(() -> main.findViewById(R.id.ico_has_unread_msg).getVisibility() == View.VISIBLE);
		ListView l = conversations(main);
		assertTrue(rows(l).contains("光谷码农 周三江滩夜跑一起？"));
		assertTrue(rows(l).contains("茶坊版主 谢谢版主！"));
		Activity chat = chat(l, "光谷码农");
		assertEquals("光谷码农", ((TextView) chat.findViewById(R.id.top_nav_title)).getText().toString());
		assertTrue(rows(list(chat, R.id.chat_list)).contains("周三江滩夜跑一起？"));
		((EditText) chat.findViewById(R.id.msg_text)).setText("好啊，七点江滩见");
		chat.findViewById(R.id.msg_button).performClick();
		waitFor(() -> rows(list(chat, R.id.chat_list)).contains("好啊，七点江滩见"));
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// A successful send clears the input.
		assertEquals("", ((EditText) chat.findViewById(R.id.msg_text)).getText().toString());
		// Reads the conversation from the other user's side: item 1 is the new message after the
		// earlier one.
		app.setUser(api().login("光谷码农", "guanggu"));
		assertEquals("好啊，七点江滩见", api().getMessageList("4", "1", 0, true).get(1).getMessage());
	}

	@Test
	public void emptyMessageIsNotSent() throws Exception {
		Activity chat = chat(conversations(main()), "光谷码农");
		chat.findViewById(R.id.msg_button).performClick();
		assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
		// An empty message is refused with a toast, so the conversation still holds its one
		// message.
		assertEquals(1, api().getMessageList("1", "4", 0, true).size());
	}

	@Test
	public void deleteConversationLeavesTheOther() throws Exception {
		ListView l = conversations(main());
		// Clears earlier starts so the null check below only sees what the long press started.
		shadowOf(app).clearNextStartedActivities();
		// In the conversation menu item 0 deletes.
		shadowOf(hold(l, row(l, "茶坊版主"))).clickOnItem(0);
		assertNull(shadowOf(app).getNextStartedActivity()); // 长按只出删除菜单，不打开对话
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && l.getAdapter().getCount() == 1);
		assertTrue(rows(l).contains("光谷码农"));
	}

	@Test
	public void copyAndDeleteOneMessage() throws Exception {
		Activity chat = chat(conversations(main()), "茶坊版主");
		ListView l = list(chat, R.id.chat_list);
		int pos = row(l, "你好，你发的绿道帖子已加精。");
		// In the message menu item 0 copies the text and item 1 deletes.
		shadowOf(hold(l, pos)).clickOnItem(0);
		assertEquals("已成功复制到剪贴板", ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard must hold exactly the message text.
		assertEquals("你好，你发的绿道帖子已加精。", clip.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(hold(l, pos)).clickOnItem(1);
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && !rows(l).contains("已加精"));
		assertTrue(rows(l).contains("谢谢版主！"));
	}

	@Test
	public void olderMessagesLoadFromTheMoreRow() throws Exception {
		Activity main = main();
		// Twenty new messages plus the earlier one make 21, more than the 20 the list loads at
		// first.
		for (int i = 1; i <= 20; i++)
			api().addMessage("1", "4", "第" + i + "条");
		Activity chat = chat(conversations(main), "光谷码农");
		ListView l = list(chat, R.id.chat_list);
		assertEquals(21, l.getAdapter().getCount()); // 头上的“更多”行和最新的 20 条
		assertFalse(rows(l).contains("周三江滩夜跑一起？"));
		// 长按“更多”行不出复制菜单；松手即点了它，取来更早的一页，放在前面
		assertNull(hold(l, 0));
		// No menu opens on the top row; the release acts as a click there and prepends one older
		// message, making 22 rows with the oldest at 1 and the newest at 21.
		waitFor(() -> l.getAdapter().getCount() == 22);
		assertEquals("周三江滩夜跑一起？", ((Message) l.getItemAtPosition(1)).getMessage());
		assertEquals("第20条", ((Message) l.getItemAtPosition(21)).getMessage());
	}

	@Test
	public void systemNoticesReadAndDelete() throws Exception {
		TabActivity msg = (TabActivity) launch(menu(main(), R.id.msg_layout));
		// Tab 1 holds the system notices, two of them.
		msg.getTabHost().setCurrentTab(1);
		ListView l = list(msg.getLocalActivityManager().getCurrentActivity(), R.id.message_user_list);
		waitFor(() -> l.getAdapter().getCount() == 2);
		l.performItemClick(null, row(l, "精华"), 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		Activity chat = launch(open);
		waitFor(() -> list(chat, R.id.chat_list).getAdapter().getCount() > 0);
		assertTrue(rows(list(chat, R.id.chat_list)).contains("被评为精华，奖励积分10。"));
		// Notices open in ChatActivity with the send button not shown.
		assertFalse(chat.findViewById(R.id.msg_button).isShown());
		// The notice list is still the one from the tab, and item 0 of its menu deletes.
		shadowOf(hold(l, row(l, "精华"))).clickOnItem(0);
		assertNull(shadowOf(app).getNextStartedActivity()); // 长按只出删除菜单，不打开消息
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && l.getAdapter().getCount() == 1);
		assertTrue(rows(l).contains("欢迎使用武汉茶坊客户端"));
	}

	@Test
	public void listsWhileLoggedOutGoToLogin() throws Exception {
		// Without auto-login the app ends with a current user whose uid is null, shown as logged
		// out.
		app.setAutoLogin(false);
		Activity main = launch(new Intent(app, com.jalrarix.bbs.ui.MainActivity.class));
		waitFor(() -> app.getCurrentUser() != null && app.getCurrentUser().getUid() == null);
		assertEquals("点击登录", ((TextView) main.findViewById(R.id.username)).getText().toString());
		// Every listed side menu entry sends a logged-out user to LoginActivity.
		for (int id : new int[] { R.id.msg_layout, R.id.post, R.id.favthread_layout, R.id.favforum_layout,
				R.id.preferential_layout, R.id.bind_mobile_layout })
			assertEquals(LoginActivity.class.getName(), menu(main, id).getComponent().getClassName());
		// Opening MessageActivity directly also starts login, yet the activity stays open.
		Activity msg = launch(new Intent(app, MessageActivity.class));
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(msg.isFinishing());
	}
}
