/*
 * Binds or unbinds the current user's mobile number through the app API on a background task. The
 * bind constructor also takes a verification code; the other leaves it null. opertype selects the
 * call: 1 binds with mobile plus code, any other value unbinds. API, network and parse failures
 * are rethrown so the base class routes them to the matching hook, each showing a toast. On a
 * result of 1 the stored number for the user is updated and a status-change broadcast is sent.
 */
package com.jalrarix.bbs.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.core.bean.common.CommonResultInfo;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.task.CommonAsyncTask;
import com.jalrarix.whbbs.activity.R;

/**
 * 绑定手机号码参数处理
 * 
 */
public class VerifyMobileTask extends CommonAsyncTask<CommonResultInfo> {
	private Context context;
	private BBSApplication jjApp;
	private String mobile;
	private String verifycode;
	private CommonResultInfo result;
	/**
	 * 1 means bind with verifycode; any other value unbinds.
	 */
	private int opertype = 0;

	public VerifyMobileTask(Context context, String mobile, int opertype) {
		super(context, R.string.mobile_unbinding);
		this.context = context;
		// context must be an Activity, or this cast throws ClassCastException.
		this.jjApp = (BBSApplication)((Activity) context).getApplication();
		this.mobile = mobile;
		this.opertype = opertype;
	}

	public VerifyMobileTask(Context context, String mobile, String verifycode,
			int opertype) {
		super(context, R.string.mobile_binding);
		this.context = context;
		this.jjApp = (BBSApplication) ((Activity) context).getApplication();
		this.mobile = mobile;
		this.verifycode = verifycode;
		this.opertype = opertype;
	}

	@Override
	public void onAfterDoInBackgroup(CommonResultInfo result) {
		if (result != null) {
			showToast(result.getMsg());
			// Only result 1 counts as success; other codes just show the server message.
			if (result.getResult() == 1) {
				if (opertype == 1) {
					// The stored number comes from the response data, not the typed mobile, and
					// the bind screen is then closed.
					jjApp.setUserBindedMobile(jjApp.getCurrentUser().getUid(),
							result.getData());
					((Activity) context).finish();
				} else {
					// Unbinding clears the stored number to an empty string.
					jjApp.setUserBindedMobile(jjApp.getCurrentUser().getUid(), "");
				}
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
			if (opertype == 1) {
				result = jjApp.getApi().validateCode2BindMobile(mobile,
						verifycode);
			} else {
				result = jjApp.getApi().unbindMobile(mobile);
			}
		} catch (HtppApiException e) {
			e.printStackTrace();
			throw e;// 交给 onHttpRequestError 等各自的出错处理
		} catch (NetworkUnavailableException e) {
			e.printStackTrace();
			throw e;
		} catch (HttpParseException e) {
			e.printStackTrace();
			throw e;
		}

		// A null result reaches onAfterDoInBackgroup, which reports it as a network error.
		return result;
	}

	@Override
	protected void onParseError() {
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

	public void showToast(int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
