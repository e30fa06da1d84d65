/*
 * Shows a metro-line page from a bundled HTML asset in a WebView, under a titled top bar with a
 * back button. It also offers a static helper that decodes a raw image resource into a bitmap.
 */
package com.jalrarix.bbs.ui.square;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;
import java.io.InputStream;

public class MetroActivity extends BaseCommonActivity {
	private Button top_back_btn;
	private TextView top_nav_title;
	private WebView webView;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.metro);

		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText("地铁线路");

		webView = (WebView) findViewById(R.id.show);
		// Takes focus in touch mode before the page is loaded.
		webView.requestFocusFromTouch();
		webView.loadUrl("file:///android_asset/metro.html");

	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initData() {

	}

	/**
	 * Decodes a raw resource with RGB_565, which uses two bytes per pixel instead of four for
	 * ARGB_8888. A 100 by 100 image therefore needs about 20,000 bytes rather than 40,000. The
	 * stream is closed after decoding; a close failure is only printed, and the bitmap is still
	 * returned.
	 */
	public static Bitmap ReadBitmapById(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
