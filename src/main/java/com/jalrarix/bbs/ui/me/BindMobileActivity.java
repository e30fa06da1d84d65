/*
 * Binds a phone number to the account in two steps. Requesting a code starts a 60-second countdown
 * on the button and sends the request in the background; a failed request stops the countdown at
 * once. Submitting hands the number and code to VerifyMobileTask.
 */
package com.jalrarix.bbs.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarix.bbs.api.HttpApi;
import com.jalrarix.bbs.task.VerifyMobileTask;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.bean.common.CommonResultInfo;
import com.jalrarix.core.task.CommonAsyncTask;
import com.jalrarix.core.util.RegexUtil;
import com.jalrarix.whbbs.activity.R;

import util.count.MyCount;

/**
 * 绑定手机：获取验证码，再校验并绑定
 */
public class BindMobileActivity extends BaseCommonActivity {
	private EditText et_mobile;
	private EditText et_verifycode;
	private Button btn_getVerifyCode;
	private MyCount count;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bind_mobile);
	}

	@Override
	protected void initView() {
		Button top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.top_nav_title)).setText(R.string.text_head_title_bind);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_verifycode = (EditText) findViewById(R.id.et_verifycode);
		btn_getVerifyCode = (Button) findViewById(R.id.btn_getVerifyCode);
	}

	@Override
	protected void initData() {
		btn_getVerifyCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = et_mobile.getText().toString().trim();
				if (TextUtils.isEmpty(mobile)) {
					showToast(R.string.text_validate_empty);
				} else if (!RegexUtil.isMobileNumber(mobile)) {
					showToast(R.string.text_validate_mobile);
				} else {
					// The countdown is started before the request is sent, so the button is
					// occupied while the request is in flight; count is always set before getCode
					// runs, and getCode relies on it.
					count = new MyCount(60000, 1000, btn_getVerifyCode);
					count.start();
					getCode(mobile);
				}
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = et_mobile.getText().toString().trim();
				String code = et_verifycode.getText().toString().trim();
				// Submit checks the number format and a non-empty code again, because the number
				// may have changed after the code was requested.
				if (!RegexUtil.isMobileNumber(mobile)) {
					showToast(R.string.text_validate_mobile);
				} else if (TextUtils.isEmpty(code)) {
					showToast(R.string.hint_reci_verifycode);
				} else {
					new VerifyMobileTask(BindMobileActivity.this, mobile, code, 1).execute();
				}
			}
		});
	}

	private void getCode(final String mobile) {
		new CommonAsyncTask<CommonResultInfo>(this) {

			@Override
			public CommonResultInfo onDoInBackgroup() {
				try {
					return ((HttpApi) mApplication.getApi()).getValidateCode(mobile, "", "0");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			public void onAfterDoInBackgroup(CommonResultInfo result) {
				// Success needs both a reply and result 1; a null reply shows the network error
				// text, and any other reply shows its own message.
				if (result != null && result.getResult() == 1) {
					showToast(getString(R.string.text_get_code_success) + "\n" + mobile + "!");
				} else {
					showToast(result == null ? getString(R.string.net_error) : result.getMsg());
					// onFinish is called by hand right after cancel, so the end-of-countdown work
					// runs at once when the request fails.
					count.cancel();
					count.onFinish();
				}
			}
		}.execute();
	}
}
