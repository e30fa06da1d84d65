/*
 * Base activity whose onCreate caches the application object and subscribes to the logged-out
 * broadcast so the screen closes itself, then runs the three subclass hooks in a fixed order.
 * onDestroy removes the receiver that onCreate registered. The field holds at most one loading
 * dialog, because each new one replaces the previous. Remote images go through one
 * AsyncImageLoader that is created on first use: the default image is placed first, and the bitmap
 * is swapped in only if the view still asks for that URL.
 */
package com.jalrarix.core.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalrarix.core.R;
import com.jalrarix.core.application.BaseApplication;
import com.jalrarix.core.image.AsyncImageLoader;
import com.jalrarix.core.image.ImageViewLoadListener;
import com.jalrarix.core.touch.ImageViewTouch;
import com.jalrarix.core.view.LoadingDialog;

/**
 * 界面基类：onCreate 里依次调用 preparedCreate、initView、initData；提供提示、加载框和异步加载图片
 */
public abstract class BaseCommonActivity extends Activity {

	protected BaseApplication<?> mApplication;
	private LoadingDialog loadingDialog;
	private AsyncImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the manifest's application class to extend BaseApplication, or a
		// ClassCastException is thrown here.
		mApplication = (BaseApplication<?>) getApplication();
		// Paired with unregisterReceiver in onDestroy, so each subclass instance listens only
		// while it exists.
		registerReceiver(exitReceiver, new IntentFilter("com.jalrarix.core.action.LOGGED_OUT"));
		preparedCreate(savedInstanceState);
		// Hooks run in this order, so initData can use whatever initView set up.
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}

	/** 退出应用（主界面的退出对话框发出 LOGGED_OUT）时关闭界面 */
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	protected abstract void preparedCreate(Bundle savedInstanceState);

	protected abstract void initView();

	protected abstract void initData();

	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showLoadingDialog() {
		showLoadingDialog(R.string.loading);
	}

	public void showLoadingDialog(int msgResId) {
		// Dismisses the previous dialog first so it is not left showing when the field is
		// overwritten.
		dismissLoadingDialog();
		loadingDialog = new LoadingDialog(this, R.style.dialog, msgResId);
		loadingDialog.show();
	}

	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so the next show builds a fresh instance.
		loadingDialog = null;
	}

	/** 先显示默认图，url 不为空时异步加载 */
	public void setImage(final ImageView imageView, String url, int defaultResId, int scaleType) {
		imageView.setImageResource(defaultResId);
		// Clearing the tag means a pending result for an earlier URL no longer matches in
		// imageLoaded and is dropped.
		imageView.setTag(null);
		// A null or empty URL keeps the default image and never touches the loader.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// Created on the first real request and reused for the activity's lifetime.
		if (imageLoader == null) {
			imageLoader = new AsyncImageLoader(this);
		}
		imageLoader.loadDrawable(imageView, url, new ImageViewLoadListener() {
			@Override
			public void imageLoading() {
			}

			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				// A null bitmap, or a URL that no longer equals the view's tag (for example
				// because the view was reassigned), leaves the current image untouched.
				if (bitmap == null || !imageUrl.equals(imageView.getTag())) {
					return;
				}
				if (imageView instanceof ImageViewTouch) {
					((ImageViewTouch) imageView).setImageBitmapResetBase(bitmap, true);
				} else {
					imageView.setImageBitmap(bitmap);
				}
			}

			@Override
			public void imageLoadedFailure() {
			}
		}, scaleType);
	}

	/**
	 * Same as setImage, where the instanceof branch handles ImageViewTouch.
	 */
	public void setTouchImage(ImageViewTouch imageView, String url, int defaultResId, int scaleType) {
		setImage(imageView, url, defaultResId, scaleType);
	}
}
