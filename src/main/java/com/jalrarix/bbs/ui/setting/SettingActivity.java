/*
 * Settings screen for the forum app: it reads the current preferences from the shared
 * BBSApplication into fields, wires each row to a dialog, toggle or switch that updates both the
 * field and the application, and opens the share, feedback, about and recommendation screens. The
 * fields postnum, fontsize, isdntshowimg and isnethideimg mirror the application's values so cache
 * clearing can write them back. preparedCreate must run first because resetUi and the restore
 * handler rely on the views it looks up.
 */
package com.jalrarix.bbs.ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.ui.apn.PushServiceUtil;
import com.jalrarix.bbs.ui.more.AboutActivity;
import com.jalrarix.bbs.ui.more.FeedbackActivity;
import com.jalrarix.bbs.ui.more.RecomAppActivity;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.task.UpgradeTask;
import com.jalrarix.core.view.Switch;
import com.jalrarix.whbbs.activity.R;

public class SettingActivity extends BaseCommonActivity {

	private View clear_layout;
	private View recover_layout;
	private Button top_back_btn;
	private TextView title;
	/**
	 * Application instance holding every preference read or written here; all handlers go through
	 * it.
	 */
	private BBSApplication hfbbs;

	private int postnum;
	private float fontsize;
	private boolean isdntshowimg;
	private boolean isnethideimg;
	private Button post_font_size;
	private Button post_show_num;
	private Button is_show_img;
	private Button is_net_hide_img;
	/**
	 * Labels shown in the font-size picker, index-aligned with array_size_value so position i
	 * selects both the label and its size.
	 */
	private static final String[] array_size = new String[] { "大", "中", "小" };
	/**
	 * Text sizes matching array_size by index: large 18, medium 16, small 14.
	 */
	private static final float[] array_size_value = new float[] { 18, 16, 14 };
	/**
	 * Choices for posts per page, parsed to int when picked; index 1 ("20") is the default used by
	 * resetDefault.
	 */
	private static final String[] array_num = new String[] { "10", "20", "30",
			"40" };

	private View feedback_layout;
	private View share_setting_layout;
	private View update_layout;
	private View about_layout;
	private View app_recommend_layout;

	private Switch switch_show_img;
	private Switch switch_notify;
	private TextView txt_version;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.setting);
		hfbbs = (BBSApplication) getApplication();
		// 标题栏
		title = (TextView) this.findViewById(R.id.top_nav_title);
		// 设置标题
		title.setText(R.string.text_setting_title);
		// 显示返回按钮并绑定事件
		top_back_btn = (Button) this.findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Cache the stored preferences in fields so later handlers, notably cache clearing, can
		// write the latest values back.
		postnum = hfbbs.getPostShowNum();
		fontsize = hfbbs.getFontSize();
		isdntshowimg = hfbbs.getPostDntShowImg();
		isnethideimg = hfbbs.isHideImg();
		// 绑定按钮
		post_font_size = (Button) this.findViewById(R.id.post_font_size);
		post_font_size.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingActivity.this).setItems(
						array_size, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int position) {
								// The dialog position indexes both parallel arrays, e.g. position
								// 2 gives size 14 and label "小", and the button previews the size
								// on its own text.
								fontsize = array_size_value[position];
								post_font_size.setText(array_size[position]);
								post_font_size
										.setTextSize(array_size_value[position]);
								hfbbs.setFontSize(fontsize);
							}
						}).create().show();
			}
		});

		// 设置每页显示帖子数按钮的监听事件
		post_show_num = (Button) this.findViewById(R.id.post_show_num);
		post_show_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingActivity.this).setItems(
						array_num, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int position) {
								// array_num holds only numeric strings, so parseInt cannot fail
								// here; position 0 stores 10 posts per page.
								postnum = Integer.parseInt(array_num[position]);
								post_show_num.setText(array_num[position]);
								hfbbs.setPostShowNum(postnum);
							}
						}).create().show();
			}
		});

		// 设置是否显示帖子图片按钮的监听事件
		is_show_img = (Button) this.findViewById(R.id.is_show_img);
		is_show_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flip the cached flag first, then redraw the checkbox background from the new
				// value and persist it.
				isdntshowimg = !isdntshowimg;
				if (isdntshowimg) {
					is_show_img
							.setBackgroundResource(R.drawable.bg_checkbox_on);
				} else {
					is_show_img
							.setBackgroundResource(R.drawable.bg_checkbox_off);
				}
				hfbbs.setPostDntShowImg(isdntshowimg);
			}
		});

		switch_show_img = (Switch) findViewById(R.id.switch_show_img);
		// Initialise the switch from the stored value before attaching the listener.
		switch_show_img.setChecked(hfbbs.getPostDntShowImg());
		switch_show_img.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(Switch switchView, boolean isChecked) {

				// Keep the field in step with the switch so a later cache clear restores the value
				// the user last chose.
				isdntshowimg = isChecked;
				hfbbs.setPostDntShowImg(isChecked);
			}
		});

		switch_notify = (Switch) findViewById(R.id.switch_notify);
		switch_notify.setChecked(hfbbs.isEnablePushNotification());
		switch_notify.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(Switch switchView, boolean isChecked) {

				// The flag is persisted before the push service is started or removed, so the
				// stored setting follows the switch even if starting the service does not
				// complete.
				hfbbs.enablePushNotification(isChecked);
				if (isChecked)
					new PushServiceUtil().startPNService(
							SettingActivity.this,
							hfbbs,
							1,
							null, "123456");
				else {
					hfbbs.removePullServiceManager();
				}
			}
		});

		is_net_hide_img = (Button) this.findViewById(R.id.is_net_hide_img);
		is_net_hide_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isnethideimg = !isnethideimg;
				if (isnethideimg) {
					is_net_hide_img
							.setBackgroundResource(R.drawable.bg_checkbox_on);
				} else {
					is_net_hide_img
							.setBackgroundResource(R.drawable.bg_checkbox_off);
				}
				hfbbs.setNetHideImg(isnethideimg);
			}
		});
		// 设置分享设置按钮的监听事件
		share_setting_layout = findViewById(R.id.share_setting_layout);
		share_setting_layout
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SettingActivity.this,
								WeiboShareSettingActivity.class);
						startActivity(intent);
					}
				});
		// 设置清除缓存按钮的监听事件
		clear_layout = findViewById(R.id.clear_layout);
		clear_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read the credentials before clearing, because clearCache may wipe them; they are
				// written back afterwards whether or not clearing succeeded.
				String username = hfbbs.getUsername();
				String password = hfbbs.getPassword();
				if (hfbbs.clearCache()) {
					// On success, the cached font size, page size and image flag are written back
					// so clearing the cache does not reset these preferences.
					hfbbs.setFontSize(fontsize);
					hfbbs.setPostShowNum(postnum);
					hfbbs.setPostDntShowImg(isdntshowimg);
					Toast.makeText(SettingActivity.this, "清除成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SettingActivity.this, "清除失败",
							Toast.LENGTH_SHORT).show();
				}
				hfbbs.setUserPass(username, password);
			}
		});

		// 设置恢复默认按钮的监听事件
		recover_layout = findViewById(R.id.recover_layout);
		recover_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// UI defaults are applied only when the application reports that its stored
				// defaults were restored.
				if (hfbbs.setDefaultValue()) {
					resetDefault();
					Toast.makeText(SettingActivity.this, "恢复成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SettingActivity.this, "恢复失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		feedback_layout = findViewById(R.id.feedback_layout);
		update_layout = findViewById(R.id.update_layout);
		about_layout = findViewById(R.id.about_layout);
		app_recommend_layout = findViewById(R.id.app_recommend_layout);

		// 设置意见反馈按钮的监听事件
		feedback_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Feedback needs a ready session; otherwise a login prompt toast is shown and
				// nothing opens.
				if (hfbbs.isReady()) {
					Intent intent = new Intent(SettingActivity.this,
							FeedbackActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(SettingActivity.this, R.string.login_please,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// 设置检查更新按钮的监听事件
		update_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes false to UpgradeTask and runs it asynchronously from this screen.
				new UpgradeTask(SettingActivity.this, false).execute();
			}
		});
		// 设置关于按钮的监听事件
		about_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,
						AboutActivity.class);
				startActivity(intent);
			}
		});
		app_recommend_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,
						RecomAppActivity.class);
				startActivity(intent);
			}
		});
		resetUi();
	}

	@Override
	protected void initView() {
		// A failure to read the version is only logged, leaving the label with its layout text.
		txt_version = (TextView) findViewById(R.id.txt_version);
		try {
			txt_version.setText(getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the installed versionName from the package manager; throws if this package cannot be
	 * found.
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;
	}

	@Override
	protected void initData() {

	}

	/**
	 * Syncs the visible controls with the stored values: font-size label via getFontText, page
	 * count as text, and the show-image switch.
	 */
	private void resetUi() {
		post_font_size.setText(getFontText(hfbbs.getFontSize()));
		post_show_num.setText(String.valueOf(hfbbs.getPostShowNum()));
		hfbbs.setPostDntShowImg(hfbbs.getPostDntShowImg());
		switch_show_img.setChecked(hfbbs.getPostDntShowImg());
	}

	/**
	 * Index 1 of each table is the default, giving font size 16 labelled "中" and 20 posts per
	 * page; network image hiding and the show-image flag are switched off and notifications are
	 * switched on with the push service started.
	 */
	private void resetDefault() {
		fontsize = array_size_value[1];
		post_font_size.setText(array_size[1]);
		hfbbs.setFontSize(fontsize);
		postnum = Integer.parseInt(array_num[1]);
		post_show_num.setText(array_num[1]);
		hfbbs.setPostShowNum(postnum);
		isnethideimg = false;
		hfbbs.setNetHideImg(false);
		is_net_hide_img.setBackgroundResource(R.drawable.bg_checkbox_off);
		hfbbs.setPostDntShowImg(false);
		switch_show_img.setChecked(hfbbs.getPostDntShowImg());
		switch_notify.setChecked(true);
		new PushServiceUtil().startPNService(this,
				hfbbs,
				1,
				null, "123456");
	}

	/**
	 * Maps a stored size back to its label by exact float match, e.g. 18 gives "大"; any value not
	 * in the table, such as 15, falls back to the medium label.
	 */
	private String getFontText(float fontSize) {
		for (int i = 0; i < array_size_value.length; i++) {
			if (fontSize == array_size_value[i]) {
				return array_size[i];
			}
		}
		return array_size[1];
	}

}
