/*
 * Runs onDoInBackgroup off the main thread and records any of its three checked exceptions. On
 * completion it closes the loading dialog, calls the matching error hook, and then calls
 * onAfterDoInBackgroup, which receives null when an error occurred. By default the hooks only log
 * and can be overridden.
 */
package com.jalrarix.core.task;

import android.content.Context;
import android.os.AsyncTask;

import com.jalrarix.core.R;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.view.LoadingDialog;

/**
 * 通用后台任务：运行时显示加载框（给了提示文字时），出错分别回调，最后交给 onAfterDoInBackgroup
 */
public abstract class CommonAsyncTask<T> extends AsyncTask<Void, Void, T> {

	protected Context context;
	private int loadingMsgResId;
	private LoadingDialog loadingDialog;
	private Exception error;

	public CommonAsyncTask(Context context) {
		// A message id of 0 means no loading dialog is shown.
		this(context, 0);
	}

	public CommonAsyncTask(Context context, int loadingMsgResId) {
		this.context = context;
		this.loadingMsgResId = loadingMsgResId;
	}

	public abstract T onDoInBackgroup() throws NetworkUnavailableException, HtppApiException, HttpParseException;

	public abstract void onAfterDoInBackgroup(T result);

	@Override
	protected void onPreExecute() {
		if (loadingMsgResId != 0) {
			loadingDialog = new LoadingDialog(context, R.style.dialog, loadingMsgResId);
			loadingDialog.show();
		}
	}

	@Override
	protected T doInBackground(Void... params) {
		try {
			return onDoInBackgroup();
		} catch (NetworkUnavailableException | HtppApiException | HttpParseException e) {
			// Kept for onPostExecute, which runs on the main thread after this returns.
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(T result) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (error instanceof NetworkUnavailableException) {
			onNetworkUnavailable();
		} else if (error instanceof HttpParseException) {
			onParseError();
		} else if (error != null) {
			// HtppApiException is the only other type doInBackground stores, so it lands here.
			onHttpRequestError();
		}
		// Runs after the error hook, so subclasses see a null result whenever a hook fired.
		onAfterDoInBackgroup(result);
	}

	protected void onNetworkUnavailable() {
		CorePreferences.ERROR("network unavailable", error);
	}

	protected void onParseError() {
		CorePreferences.ERROR("parse error", error);
	}

	protected void onHttpRequestError() {
		CorePreferences.ERROR("http request error", error);
	}
}
