/*
 * Tests binding, unbinding and changing the mobile number from the side menu, each checked on the
 * main screen's mobile label and through api().getUserByUId. ForumServer.lastSmsCode gives the
 * code last sent to a number, or null before one is sent, so tests request a code and then type
 * it.
 */
package com.jalrarix.bbs.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarix.bbs.ui.me.BindMobileActivity;
import com.jalrarix.bbs.ui.me.UnBindMobileActivity;
import com.jalrarix.whbbs.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.ForumServer;

/** 绑定、解绑、更换手机号（B17–B19）：从侧滑菜单进入；短信替身记下发出的验证码 */
@RunWith(RobolectricTestRunner.class)
public class MobileTest extends MeScreens {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Reads the main screen's mobile label, which shows the bound number or the unbound text.
	 */
	private static String shown(Activity main) {
		return ((TextView) main.findViewById(R.id.mobile)).getText().toString();
	}

	@Test
	public void bindChecksTheSmsCode() throws Exception {
		// Account 2 with no stored mobile: the label reads unbound, the unbind button is hidden
		// and the menu entry opens BindMobileActivity.
		Activity main = main("江城小雨", "xiaoyu2024", "2", "");
		assertEquals("未绑定", shown(main));
		assertEquals(View.GONE, main.findViewById(R.id.bind_mobile).getVisibility());
		Activity bind = launch(menu(main, R.id.bind_mobile_layout));
		assertTrue(bind instanceof BindMobileActivity);
		type(bind, R.id.et_mobile, "13600000002");
		bind.findViewById(R.id.btn_getVerifyCode).performClick();
		// The code is sent in the background, so poll until one has been recorded for the number.
		waitFor(() -> ForumServer.lastSmsCode("13600000002") != null);
		String code = ForumServer.lastSmsCode("13600000002");
		// Picks whichever of two fixed codes differs from the real one, so the first submit is
		// surely wrong.
		type(bind, R.id.et_verifycode, code.equals("000000") ? "111111" : "000000");
		bind.findViewById(R.id.submit).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong code leaves the screen open.
		assertFalse(bind.isFinishing());
		type(bind, R.id.et_verifycode, code);
		bind.findViewById(R.id.submit).performClick();
		// A right code binds, toasts and finishes the screen.
		waitFor(bind::isFinishing);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		// The main label updates to the new number after the bind screen closes.
		waitFor(() -> shown(main).equals("13600000002"));
		assertEquals("13600000002", api().getUserByUId("2").getMobile());
	}

	@Test
	public void unbindFromTheMenu() throws Exception {
		Activity main = main();
		assertEquals("13807100001", shown(main));
		main.findViewById(R.id.top_back_btn).performClick();
		// With a number bound, the side menu's bind_mobile button unbinds at once, with no extra
		// screen.
		main.findViewById(R.id.bind_mobile).performClick();
		waitFor(() -> "解绑成功".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> shown(main).equals("未绑定"));
		assertEquals(View.GONE, main.findViewById(R.id.bind_mobile).getVisibility());
		assertEquals("", api().getUserByUId("1").getMobile());
	}

	@Test
	public void changeTheBoundNumber() throws Exception {
		Activity main = main();
		Activity change = launch(menu(main, R.id.bind_mobile_layout));
		assertTrue(change instanceof UnBindMobileActivity);
		// The bound account opens the change screen, whose submit stays disabled until the fields
		// are filled.
		assertFalse(change.findViewById(R.id.submit).isEnabled());
		type(change, R.id.et_old_mobile, "13807100001");
		type(change, R.id.et_new_mobile, "13600000009");
		change.findViewById(R.id.btn_getVerifyCode).performClick();
		waitFor(() -> ForumServer.lastSmsCode("13600000009") != null);
		// The code comes from the new number, not the old one.
		type(change, R.id.et_verifycode, ForumServer.lastSmsCode("13600000009"));
		// With old number, new number and code typed, submit becomes enabled.
		assertTrue(change.findViewById(R.id.submit).isEnabled());
		change.findViewById(R.id.submit).performClick();
		waitFor(change::isFinishing);
		assertEquals("更换绑定成功", ShadowToast.getTextOfLatestToast());
		waitFor(() -> shown(main).equals("13600000009"));
		assertEquals("13600000009", api().getUserByUId("1").getMobile());
	}
}
