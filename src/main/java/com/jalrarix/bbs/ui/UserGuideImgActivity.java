/*
 * Shows a single guide image. Tapping it opens the main screen with extra fromtype set to 1,
 * finishes this screen and applies a fade transition.
 */
package com.jalrarix.bbs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.whbbs.activity.R;

public class UserGuideImgActivity extends BaseCommonActivity {
	private ImageView guide_img;
	private BBSApplication hfbbs;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.user_guide_img);
		hfbbs = (BBSApplication) getApplication();
		guide_img = (ImageView) findViewById(R.id.guide_img);
		guide_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserGuideImgActivity.this,
						MainActivity.class);
				intent.putExtra("fromtype", 1);
				startActivity(intent);
				finish();
				// Called right after finish, so the fade and hold animations replace the default
				// exit transition.
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		});
	}

	/**
	 * @see com.jalrarix.core.activity.BaseCommonActivity#initView()
	 */
	@Override
	protected void initView() {

	}

	/**
	 * @see com.jalrarix.core.activity.BaseCommonActivity#initData()
	 */
	@Override
	protected void initData() {
	}

}
