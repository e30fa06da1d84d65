/*
 * Shows an external train lookup page in a WebView with JavaScript enabled. A progress bar stays
 * visible until the page finishes loading. A load error hides both the page and the progress bar
 * and shows a reload panel, whose button retries the load. The top back button and the hardware
 * back key step back through the WebView history first and close the screen only when there is no
 * history left.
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

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.whbbs.activity.R;

public class TrainTimeActivity extends BaseCommonActivity {
	private BBSApplication                 hfbbs;

	private Button                         top_back_btn;
	private TextView                       top_nav_title;
	private WebView webView;
	private ProgressBar web_progress;
	private View reload_layout;
    private Button reload; 
	/* (non-Javadoc)
	 * @see com.jalrarix.core.activity.BaseCommonActivity#preparedCreate(android.os.Bundle)
	 */
	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.train_time);
		hfbbs = (BBSApplication) getApplication();
		reload_layout = findViewById(R.id.reload_layout); 
		reload = (Button) findViewById(R.id.reload);
        top_back_btn = (Button) findViewById(R.id.top_back_btn);
        top_back_btn.setVisibility(View.VISIBLE);
        // The listener reads the webView field when clicked, so it works even though webView is
        // assigned further down.
        top_back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if (webView.canGoBack()) {
        			webView.goBack();
        		} else {
        			finish();
        		}
            }
        });
        // Shows the progress bar again, hides the reload panel and reloads. The WebView stays
        // invisible until onPageFinished makes it visible.
        reload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				web_progress.setVisibility(View.VISIBLE);
                reload_layout.setVisibility(View.GONE);
				webView.reload();
			}
		});
        top_nav_title = (TextView) findViewById(R.id.top_nav_title);
        top_nav_title.setText("火车查询");
        web_progress = (ProgressBar) findViewById(R.id.web_progress);
        webView = (WebView) findViewById(R.id.show);

		webView.requestFocusFromTouch();
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebViewClient(new WebViewClient() {
			// Loads every followed link inside this same WebView. Returning true marks the
			// navigation as handled, so no other app is asked to open it.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			// On a load error the progress bar and page are hidden and the reload panel is shown.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				web_progress.setVisibility(View.INVISIBLE);
                reload_layout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
			}

			// When a page finishes, the progress bar is hidden and the page is shown.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				web_progress.setVisibility(View.INVISIBLE);
				webView.setVisibility(View.VISIBLE);
			}

		});
		webView.loadUrl("http://365.tieyou.com/");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key steps back in the page history when possible, matching the top
		// back button. Otherwise it falls through to the default behaviour.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/* (non-Javadoc)
	 * @see com.jalrarix.core.activity.BaseCommonActivity#initView()
	 */
	@Override
	protected void initView() {

	}

	/* (non-Javadoc)
	 * @see com.jalrarix.core.activity.BaseCommonActivity#initData()
	 */
	@Override
	protected void initData() {

	}

}
