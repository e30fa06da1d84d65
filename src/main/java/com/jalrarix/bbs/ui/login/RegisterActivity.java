/*
 * Registers a new forum account and, on success, leaves the user logged in. The form is checked on
 * the UI thread, and the Register task then calls the API in the background. The result code is
 * mapped to a toast; on success the user is saved in the application and a login broadcast is
 * sent.
 */
package com.jalrarix.bbs.ui.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.User;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.whbbs.activity.R;

/**
 * 注册新用户，成功后即为登录状态
 */
public class RegisterActivity extends BaseCommonActivity {
	private EditText username_text, password_text, confirm_password_text, email_text;
	private BBSApplication bbsApp;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.user_register);
		bbsApp = (BBSApplication) mApplication;
	}

	@Override
	protected void initView() {
		Button top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.top_nav_title)).setText(R.string.reg_title);
		username_text = (EditText) findViewById(R.id.username_text);
		password_text = (EditText) findViewById(R.id.password_text);
		confirm_password_text = (EditText) findViewById(R.id.confirm_password_text);
		email_text = (EditText) findViewById(R.id.email_text);
	}

	@Override
	protected void initData() {
		findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Username and email are trimmed, but the password is not, so any leading or
				// trailing spaces in it count as part of the password.
				String username = username_text.getText().toString().trim();
				String password = password_text.getText().toString();
				String email = email_text.getText().toString().trim();
				// The confirmation field is compared as typed, so it must match the untrimmed
				// password exactly.
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(email)) {
					showToast(R.string.reg_error_input);
				} else if (!password.equals(confirm_password_text.getText().toString())) {
					showToast(R.string.reg_password_confirm_error);
				} else {
					// The argument order of username, password, email must match the params
					// indices read in doInBackground.
					new Register().execute(username, password, email);
				}
			}
		});
	}

	private class Register extends AsyncTask<String, Void, User> {
		/**
		 * The credentials are kept in fields because onPostExecute runs after doInBackground and
		 * needs them to save the login.
		 */
		private String username, password;

		@Override
		protected void onPreExecute() {
			showLoadingDialog(R.string.registering);
		}

		@Override
		protected User doInBackground(String... params) {
			username = params[0];
			password = params[1];
			// The device UUID is sent with the form, so the account is registered together with
			// this device.
			return bbsApp.getApi().register(params[0], params[1], params[2], bbsApp.getDeviceUuid());
		}

		@Override
		protected void onPostExecute(User user) {
			dismissLoadingDialog();
			// 1 means success, 0 means no response, and negative codes name the rejected field;
			// for example, -3 shows the "username taken" message.
			switch (user.getResult()) {
			case 1:
				showToast(R.string.reg_ok);
				bbsApp.setUser(user);
				bbsApp.setUserPass(username, bbsApp.getRemPassword() ? password : "");// 与登录界面按同样的设置保存
				sendBroadcast(new Intent("com.jalrarix.core.action.LOGGED_IN"));// 通知登录成功
				finish();
				break;
			case 0: // 无应答
				showToast(R.string.reg_error);
				break;
			case -1:
				showToast(R.string.reg_error_username);
				break;
			case -2:
				showToast(R.string.reg_error_username_protect);
				break;
			case -3:
				showToast(R.string.reg_error_username_repeat);
				break;
			// Codes -4 and -5 both show the same invalid-email message.
			case -4:
			case -5:
				showToast(R.string.reg_error_email);
				break;
			case -6:
				showToast(R.string.reg_error_email_repeat);
				break;
			// Any code not listed above, including any positive code other than 1, shows the
			// generic failure toast.
			default:
				showToast(R.string.reg_fail);
			}
		}
	}
}
