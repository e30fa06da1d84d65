/*
 * Lets the current user type feedback and send it to the server. The top submit button checks that
 * the text is not blank, then starts a FeedBack task. That task shows a loading dialog and sends
 * the user's uid and the text through the application's API on a background thread. It reports the
 * outcome by toast and closes the screen only on success.
 */
package com.jalrarix.bbs.ui.more;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;

import org.apache.http.ParseException;

public class FeedbackActivity extends BaseCommonActivity {
	private BBSApplication hfbbs;
	private EditText feedback_content;
	private Button top_do_btn;
	private Button top_back_btn;
	private TextView top_nav_title;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.feedback);
		hfbbs = (BBSApplication) getApplication();
		top_nav_title = (TextView) this.findViewById(R.id.top_nav_title);
		top_nav_title.setText(R.string.feedback_title);
		top_do_btn = (Button) findViewById(R.id.top_do_btn);
		top_do_btn.setBackgroundResource(R.drawable.button_submit1);
		top_do_btn.setVisibility(View.VISIBLE);
		top_do_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank or whitespace-only text, e.g. "  ", trims to length 0 and only shows the
				// hint; the text actually sent is not trimmed.
				if (feedback_content.getEditableText().toString().trim()
						.length() > 0){
						new FeedBack().execute();
				} else {
					Toast.makeText(FeedbackActivity.this,
							R.string.feedback_hint, Toast.LENGTH_SHORT).show();
				}
			}
		});
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
		// This is assigned after the listeners are registered; the submit handler reads it only on
		// click, by which time the field is set.
		feedback_content = (EditText) findViewById(R.id.feedback_content);
	}

	private class FeedBack extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				return hfbbs.getApi().addFeedBack(hfbbs.getCurrentUser()
						.getUid(), feedback_content.getEditableText()
						.toString());
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Both caught exceptions fall through to null, which onPostExecute reports as a
			// network error.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissLoadingDialog();
			if (result == null) {
				Toast.makeText(FeedbackActivity.this, R.string.neterror,
						Toast.LENGTH_SHORT).show();
			} else {
				// The reply "1" means success; any other non-null reply shows a send error and
				// leaves the screen open.
				if ("1".equals(result)) {
					Toast.makeText(FeedbackActivity.this, R.string.send_ok,
							Toast.LENGTH_SHORT).show();
					FeedbackActivity.this.finish();
				} else {
					Toast.makeText(FeedbackActivity.this,
							R.string.send_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

}
