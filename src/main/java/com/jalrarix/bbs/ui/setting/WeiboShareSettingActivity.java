/*
 * Screen for binding and unbinding two share platforms, identified by type 1 and type 2 in
 * Thirdpart. Each button checks the current bind state: a bound platform gets an unbind
 * confirmation, and an unbound one opens BBSWeiboAuthActivity with the platform type as an extra.
 * onResume redraws both icons and buttons from Thirdpart, so the state is current on return from
 * the auth screen, while unbindDialog updates the views itself after unbinding.
 */
package com.jalrarix.bbs.ui.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.ui.thirdpart.auth.BBSWeiboAuthActivity;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.thirdpart.auth.Thirdpart;
import com.jalrarix.core.view.ConfirmDialog;
import com.jalrarix.whbbs.activity.R;

public class WeiboShareSettingActivity extends BaseCommonActivity {

	private BBSApplication hfbbs;
	private Button top_back_btn;
	private TextView top_nav_title;
	private Button btn_qqw;
	private Button btn_sina;
	private ImageView icon_sina;
	private ImageView icon_qqw;

	@Override
	protected void initView() {

	}

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.weibo_setting);
		hfbbs = (BBSApplication) this.getApplication();
		top_nav_title = (TextView) this.findViewById(R.id.top_nav_title);
		top_nav_title.setText("分享设置");
		top_back_btn = (Button) this.findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WeiboShareSettingActivity.this.finish();
			}
		});

		icon_sina = (ImageView) findViewById(R.id.icon_sina);
		// The tencent icon view is looked up by id icon_qq and kept in icon_qqw.
		icon_qqw = (ImageView) findViewById(R.id.icon_qq);
		btn_sina = (Button) findViewById(R.id.btn_sina);
		// 平台类型 1: 新浪微博
		btn_sina.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The bind state is queried from Thirdpart at click time rather than cached, so it
				// reflects any auth finished since the screen was drawn.
				if (Thirdpart.getInstace(WeiboShareSettingActivity.this)
						.isBind(1)) {
					unbindDialog(1);
				} else {
					Intent intent = new Intent(WeiboShareSettingActivity.this,
							BBSWeiboAuthActivity.class);
					// The auth screen receives a token response type and the platform type under
					// ACTION_THIRDPART_TYPE, which selects the platform to authorise.
					intent.putExtra("response_type", "token");
					intent.putExtra("ACTION_THIRDPART_TYPE", 1);
					startActivity(intent);
				}
			}

		});
		btn_qqw = (Button) findViewById(R.id.btn_qqw);
		// 平台类型 2: 腾讯微博
		btn_qqw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Thirdpart.getInstace(WeiboShareSettingActivity.this)
						.isBind(2)) {
					unbindDialog(2);
				} else {
					Intent intent = new Intent(WeiboShareSettingActivity.this,
							BBSWeiboAuthActivity.class);
					intent.putExtra("response_type", "token");
					intent.putExtra("ACTION_THIRDPART_TYPE", 2);
					startActivity(intent);
				}

			}
		});
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first, so views set up in preparedCreate show bound
		// or unbound artwork from the current Thirdpart state.
		if (Thirdpart.getInstace(WeiboShareSettingActivity.this).isBind(1)) {
			icon_sina.setImageResource(R.drawable.icon_sina);
			btn_sina.setBackgroundResource(R.drawable.btn_to_unbind);
		} else {
			icon_sina.setImageResource(R.drawable.icon_sina_unauth);
			btn_sina.setBackgroundResource(R.drawable.btn_tobind);
		}
		if (Thirdpart.getInstace(WeiboShareSettingActivity.this).isBind(2)) {
			icon_qqw.setImageResource(R.drawable.icon_qqw);
			btn_qqw.setBackgroundResource(R.drawable.btn_to_unbind);
		} else {
			icon_qqw.setImageResource(R.drawable.icon_qqw_unauth);
			btn_qqw.setBackgroundResource(R.drawable.btn_tobind);
		}
	}

	/**
	 * Asks for confirmation before unbinding the given platform type; cancelling only dismisses
	 * the dialog.
	 */
	public void unbindDialog(final int type) {
		new ConfirmDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage("您确定要解除绑定吗？")
				.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Types 2 and 1 unbind their platform and reset its icon and button to the
						// unbound look; any other type only dismisses the dialog.
						if (type == 2) {
							Thirdpart.getInstace(WeiboShareSettingActivity.this)
									.unBind(2);
							icon_qqw.setImageResource(R.drawable.icon_qqw_unauth);
							btn_qqw.setBackgroundResource(R.drawable.btn_tobind);
						} else if (type == 1) {
							Thirdpart.getInstace(WeiboShareSettingActivity.this)
									.unBind(1);
							icon_sina.setImageResource(R.drawable.icon_sina_unauth);
							btn_sina.setBackgroundResource(R.drawable.btn_tobind);
						}
					}

				})
				.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}
}
