package com.jalrarix.bbs.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 账号接口：经 BBSApplication 的 HttpApi 访问替身服务器 */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest extends AppTest {

	@Test
	public void loginGivesSessionKeyThatLaterCallsCarry() {
		// Without a session key the server reports zero unread messages.
		assertEquals(Integer.valueOf(0), api().getUnreadMsgCountByUId());
		User user = api().login("jalrarix", "123456");
		assertEquals(1, user.getResult());
		assertFalse(TextUtils.isEmpty(user.getSession_key()));
		app.setUser(user);
		// 登录后的请求带上 session_key，服务器据此认出用户，答出他的未读消息
		assertTrue(api().getUnreadMsgCountByUId() > 0);
		// "1" is the logout reply. Afterwards the old key no longer identifies the user and the
		// count falls back to zero.
		assertEquals("1", api().clientLogout(user.getUid()));
		assertEquals(Integer.valueOf(0), api().getUnreadMsgCountByUId());
	}
}
