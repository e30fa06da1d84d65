/*
 * Shows a static about screen: it sets the layout and title, and adds a back button that closes
 * the activity, all inside preparedCreate.
 */
package com.jalrarix.bbs.ui.more;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.whbbs.activity.R;

public class AboutActivity extends BaseCommonActivity {
	private TextView title;
	private Button top_back_btn;
	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about);
		title = (TextView) this.findViewById(R.id.top_nav_title);
		title.setText(R.string.more_about_text);
		top_back_btn = (Button)findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		// finish() pops this activity, so back returns to whichever screen opened it.
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	protected void initView() {
	}
	@Override
	protected void initData() {
	}
}
