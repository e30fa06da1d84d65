/*
 * Screen for moving the account's bound mobile number from an old number to a new one, confirmed
 * with a verification code. The get-code button checks both numbers, starts a 60-second countdown
 * on the button and calls getCode, whose task disables the inputs and sets the shared coding flag
 * until the reply arrives. Text watchers on all three fields call setSubmitButton, which enables
 * submit once the new number and code are non-empty. Submit validates the fields again and runs
 * VerifyMobileTask with opertype 1. On success, that task saves the returned binding, closes the
 * screen and broadcasts a status change.
 */
package com.jalrarix.bbs.ui.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.api.HttpApi;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.bean.common.CommonResultInfo;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.task.CommonAsyncTask;
import com.jalrarix.core.util.ActivityUtil;
import com.jalrarix.core.util.RegexUtil;
import com.jalrarix.whbbs.activity.R;

import util.count.MyCount;

public class UnBindMobileActivity extends BaseCommonActivity {

	private EditText et_new_mobile;
	private EditText et_old_mobile;
	private EditText et_verifycode;
	private Button btn_getVerifyCode; // 获取验证码
	private Button top_back_btn;
	private TextView top_nav_title;
	private Button submit; // 确认修改

	/**
	 * True while a code request is in flight: set in onPreExecute and onDoInBackgroup, cleared at
	 * the end of onAfterDoInBackgroup.
	 */
	private boolean coding;
	/**
	 * Holds the last code-request failure: the server message, or "failure" when no result came
	 * back.
	 */
	private String errorMsg = "ErrorMsg";

	/**
	 * Created anew on each accepted get-code click; the error paths cancel it and call onFinish
	 * directly, so the finished state applies at once instead of after 60 seconds.
	 */
	private MyCount count;
	private String success;
	private String verifycode;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.unbind_mobile);

	}

	@Override
	protected void initView() {
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText(R.string.text_head_title_change_bind);
		et_old_mobile = (EditText) findViewById(R.id.et_old_mobile);
		et_new_mobile = (EditText) findViewById(R.id.et_new_mobile);
		et_verifycode = (EditText) findViewById(R.id.et_verifycode);
		btn_getVerifyCode = (Button) findViewById(R.id.btn_getVerifyCode);
		submit = (Button) findViewById(R.id.submit);
		// Each watcher re-evaluates the submit button after every edit.
		et_old_mobile.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				setSubmitButton();
			}
		});
		et_new_mobile.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				setSubmitButton();
			}
		});
		et_verifycode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				setSubmitButton();
			}
		});
	}

	@Override
	protected void initData() {
		btn_getVerifyCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String old_mobile = et_old_mobile.getText().toString().trim();
				String new_mobile = et_new_mobile.getText().toString().trim();
				CorePreferences.DEBUG("***********new_mobile********"
						+ new_mobile.toString() + "*********old_mobile*********"
						+ old_mobile.toString());
				// Checks run in order (old empty, new empty, old format, new format), and only the
				// first failure is shown.
				if (TextUtils.isEmpty(et_old_mobile.getText().toString().trim())) {
					showToast(R.string.text_validate_empty);
				} else if (TextUtils.isEmpty(et_new_mobile.getText().toString()
						.trim())) {
					showToast(R.string.text_validate_empty);
				} else if (!RegexUtil.isMobileNumber(et_old_mobile.getText()
						.toString().trim())) {
					showToast(R.string.text_validate_mobile);
				} else if (!RegexUtil.isMobileNumber(et_new_mobile.getText()
						.toString().trim())) {
					showToast(R.string.text_validate_mobile);
				} else {
					// 1000 * 60 = 60000 ms in total, ticking every 1000 ms on the get-code button.
					count = new MyCount(1000 * 60, 1000, btn_getVerifyCode);
					count.start();
					// A request already in flight blocks a second one, and the user is told to
					// wait.
					if (coding) {
						showToast(R.string.text_validate_coding);
						return;
					} else {

						CorePreferences.DEBUG("new_mobile" + new_mobile
								+ "old_mobile" + old_mobile);

						getCode(new_mobile, old_mobile);
					}
				}
			}
		});

	}

	/**
	 * The old number is not checked here; the click handler checks it. Each enabling pass
	 * registers a fresh click listener, which replaces the previous one.
	 */
	private void setSubmitButton() {
		if ("".equals(et_new_mobile.getText().toString().trim())
				|| "".equals(et_verifycode.getText().toString().trim())) {
			submit.setEnabled(false);
		} else {
			submit.setEnabled(true);
			submit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String old_mobile = et_old_mobile.getText().toString();
					String new_mobile = et_new_mobile.getText().toString();
					verifycode = et_verifycode.getText().toString();

					// Checks run on the untrimmed text, so a number or code with a leading or
					// trailing space is rejected rather than silently trimmed.
					if (new_mobile.startsWith(" ") || new_mobile.endsWith(" ")
							|| verifycode.startsWith(" ")
							|| verifycode.endsWith(" ")) {
						showToast(R.string.bind_space_start_or_end_error);
						return;
					}

					if (old_mobile.startsWith(" ") || old_mobile.endsWith(" ")
							|| verifycode.startsWith(" ")
							|| verifycode.endsWith(" ")) {
						showToast(R.string.bind_space_start_or_end_error);
						return;
					}

					// Trim still strips other edge characters such as tabs, which the space checks
					// do not catch.
					old_mobile = old_mobile.trim();
					new_mobile = new_mobile.trim();

					// Order of checks: new number, code, then old number; each failure shows its
					// own hint and stops.
					if (TextUtils.isEmpty(new_mobile)) {
						showToast(R.string.hint_bind_mobile);
						return;
					}
					if (!RegexUtil.isMobileNumber(new_mobile)) {
						showToast(R.string.hint_bind_mobile);
						return;
					}
					if (TextUtils.isEmpty(verifycode)) {
						showToast(R.string.hint_reci_verifycode);
						return;
					}
					if (TextUtils.isEmpty(old_mobile)) {
						showToast(R.string.hint_bind_phone);
						return;
					}
					if (!RegexUtil.isMobileNumber(old_mobile)) {
						showToast(R.string.hint_bind_phone);
						return;
					}

					if (TextUtils.isEmpty(new_mobile)
							|| TextUtils.isEmpty(verifycode)
							|| TextUtils.isEmpty(old_mobile)) {
						showToast(R.string.hint_bind_mobile);
					} else {
						// opertype 1 selects the change-binding call in VerifyMobileTask; this
						// five-argument constructor also sets the mobile_binding progress text.
						new VerifyMobileTask(UnBindMobileActivity.this,
								old_mobile, new_mobile, verifycode, 1).execute();
					}
				}

			});
		}
	}

	public void getCode(final String newMobile, final String oldMobile) {
		new CommonAsyncTask<CommonResultInfo>(this) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The inputs are locked while the request runs and unlocked at the end of
				// onAfterDoInBackgroup, whatever the result.
				et_new_mobile.setEnabled(false);
				et_old_mobile.setEnabled(false);
				et_verifycode.setEnabled(false);
				coding = true;
			}

			public void onAfterDoInBackgroup(
					CommonResultInfo validateCodeResult) {
				// A result code of 1 means the code was sent; the toast names the new number.
				if (validateCodeResult != null
						&& validateCodeResult.getResult() == 1) {
					success = "success";
					ActivityUtil.showToastView(
							context,
							getResources().getString(
									R.string.text_get_code_success)
									+ "\n"
									+ newMobile + "!");
					// Clears any old code so the user types the newly sent one.
					et_verifycode.setText("");
				} else {
					if (validateCodeResult == null) {
						showToast(R.string.net_error);
						errorMsg = "failure";
					} else {
						errorMsg = validateCodeResult.getMsg();
						showToast(errorMsg);
					}
					// On failure the countdown stops so the button can be used again.
					count.cancel();
					count.onFinish();
				}
				et_old_mobile.setEnabled(true);
				et_new_mobile.setEnabled(true);
				et_verifycode.setEnabled(true);
				coding = false;
			};

			@Override
			protected void onNetworkUnavailable() {
				// Each error hook stops the countdown the same way as the failure branch.
				Toast.makeText(context, R.string.text_no_network_1,
						Toast.LENGTH_SHORT).show();count.cancel();
				count.onFinish();
			}

			protected void onParseError() {
				super.onParseError();
				count.cancel();
				count.onFinish();
			}

			protected void onHttpRequestError() {
				super.onHttpRequestError();
				showToast(R.string.text_validate_timeout);
				count.cancel();
				count.onFinish();
			}

			@Override
			public CommonResultInfo onDoInBackgroup() throws NetworkUnavailableException, HtppApiException, HttpParseException {
				coding = true;
				CommonResultInfo result = null;
				try {
					// The request reads the fields again rather than using newMobile and
					// oldMobile; "1" is passed as the third argument.
					result = ((HttpApi) mApplication.getApi()).getValidateCode(
							et_new_mobile.getText().toString().trim(),
							et_old_mobile.getText().toString().trim(), "1");
				} catch (Exception e) {
					e.printStackTrace();
					// Precise rethrow: the try only throws the declared exception types, so e
					// passes through unchanged to the base task's error hooks.
					throw e;// 交给上面各自的出错处理
				}
				return result;
			}
		}.execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press finishes the activity; returning false leaves the event unconsumed in
		// every case.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return false;
	}

	

	/**
	 * 异步更换绑定手机
	 */
	public class VerifyMobileTask extends CommonAsyncTask<CommonResultInfo> {
		private CommonResultInfo result;
		private Context context;
		private BBSApplication jjApp;
		private String old_mobile;
		private String new_mobile;
		private String verifycode;
		/**
		 * 1 selects the change-binding request; other values make no network call.
		 */
		private int opertype = 0;

		/**
		 * Leaves verifycode null and uses the mobile_unbinding progress text.
		 */
		public VerifyMobileTask(Context context, String old_mobile,
				String new_mobile, int opertype) {
			super(context, R.string.mobile_unbinding);
			this.context = context;
			this.jjApp = (BBSApplication) ((Activity) context).getApplication();
			this.old_mobile = old_mobile;
			this.new_mobile = new_mobile;

			this.opertype = opertype;
		}

		public VerifyMobileTask(Context context, String old_mobile,
				String new_mobile, String verifycode, int opertype) {
			super(context, R.string.mobile_binding);
			this.context = context;
			this.jjApp = (BBSApplication) ((Activity) context).getApplication();
			this.old_mobile = old_mobile;
			this.new_mobile = new_mobile;
			this.verifycode = verifycode;

			this.opertype = opertype;
		}

		@Override
		public void onAfterDoInBackgroup(CommonResultInfo result) {
			if (result != null) {
				
					// The server message is shown for every non-null result, successful or not.
					showToast(result.getMsg());
				
				if (result.getResult() == 1) {
					// On success with opertype 1, the returned data is stored as the bound mobile
					// for the current uid and the screen closes. The broadcast goes out for every
					// successful result.
					if (opertype == 1) {// 绑定
						// 保存绑定信息
						jjApp.setUserBindedMobile(jjApp.getCurrentUser().getUid(),
								result.getData());
						((Activity) context).finish();
					}
					// 通知其他界面进行刷新信息
					((Activity) context)
							.sendBroadcast(new Intent(
									"com.jalrarix.bbs.action.BIND_MOBILE_STATUS_CHANGE"));
				}
			} else {
				showToast(R.string.neterror);
			}
		}

		@Override
		public CommonResultInfo onDoInBackgroup() throws HtppApiException, NetworkUnavailableException, HttpParseException {
			try {
				// Only this branch calls the API and fills result.
				if (opertype == 1) {
					result = jjApp.getApi().ChangeBindMobile(old_mobile,
							new_mobile, verifycode);
				} else
					showToast(result.getMsg());
			} catch (HtppApiException e) {
				e.printStackTrace();
				// Each caught type is logged and rethrown, so the matching hook below handles it.
				throw e;
			} catch (NetworkUnavailableException e) {
				e.printStackTrace();
				throw e;
			} catch (HttpParseException e) {
				e.printStackTrace();
				throw e;
			}
			return result;
		}

		@Override
		protected void onParseError() {
			// Each hook shows its message first and then defers to the base handling.
			showToast(R.string.httperror);
			super.onParseError();
		}

		@Override
		protected void onNetworkUnavailable() {
			showToast(R.string.neterror);
			super.onNetworkUnavailable();
		}

		@Override
		protected void onHttpRequestError() {
			showToast(R.string.httperror);
			super.onHttpRequestError();
		}

		/**
		 * These overloads use the stored context, so calls inside this task resolve here rather
		 * than to the activity's showToast.
		 */
		public void showToast(int resId) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}

		public void showToast(String str) {
			Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
		}
	}

}
