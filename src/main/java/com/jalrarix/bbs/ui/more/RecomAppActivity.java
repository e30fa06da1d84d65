/*
 * Shows a remote app-recommendation page in a WebView. preparedCreate sets the layout, initView
 * wires the title, back button and WebView, and initData loads the fixed page address. The WebView
 * hides the progress bar once a page finishes loading. Every link the user follows goes to the
 * system as a view intent instead of opening in place.
 */
package com.jalrarix.bbs.ui.more;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.whbbs.activity.R;

public class RecomAppActivity extends BaseCommonActivity {
	private WebView webView;
	private Button top_back_btn;
	private TextView top_nav_title;
	private ProgressBar web_progress;
	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		// initView and initData look up views in this layout, so they depend on it being set here
		// first.
		setContentView(R.layout.webview_layout);
	}

	@Override
	protected void initView() {
		top_nav_title = (TextView) this.findViewById(R.id.top_nav_title);
		top_nav_title.setText("应用推荐");
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecomAppActivity.this.finish();
			}
		});
		webView = (WebView) findViewById(R.id.webview);
		web_progress = (ProgressBar) findViewById(R.id.web_progress);
		// Webview背景透明
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSetting =webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		// Pages that declare no charset are decoded as gb2312.
		webView.getSettings().setDefaultTextEncodingName("gb2312");
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				web_progress.setVisibility(View.INVISIBLE);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri =Uri.parse(url);
				Intent intent=new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
				// Returning true stops the WebView from loading the link itself, so it stays on
				// the recommendation page while links open elsewhere.
				return true;
			}
		});
	}

	@Override
	protected void initData() {
		String loadFile = "http://apps.example/client/?app=whbbs&type=android";
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(loadFile);
	}
}
