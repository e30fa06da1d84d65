/*
 * Shows the driving-coach web page in an in-app WebView. Links open in the same view, the progress
 * bar is hidden once a page finishes loading, and Back moves through the page history before it
 * leaves the screen.
 */
package com.jalrarix.bbs.ui.square;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.whbbs.activity.R;

/**
 * 学车教练：网页
 */
public class CoachActivity extends BaseCommonActivity {
	private WebView webView;
	private ProgressBar web_progress;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.coach_layout);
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
		((TextView) findViewById(R.id.top_nav_title)).setText(R.string.coach);
		web_progress = (ProgressBar) findViewById(R.id.web_progress);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in this view and returning true keeps navigation inside the app
				// rather than handing it to a browser.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Nothing in this class shows the bar again, so after the first page finishes it
				// stays hidden for later pages too.
				web_progress.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	protected void initData() {
		webView.loadUrl("http://bbs.forum.example/coach.php");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous web page while there is one; only when the history is empty
		// does it close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
