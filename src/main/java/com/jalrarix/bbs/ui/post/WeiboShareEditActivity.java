/*
 * Lets the user edit a share text for a forum thread and post it to Sina and/or QQ Weibo. The
 * thread arrives in the intent, initData prefills the editor from it, and the two icons toggle
 * per-platform selection flags, which can only be set while that account is bound. The send button
 * checks the text and the selection, then starts one async request per selected platform. Each
 * request listener records sent and success flags and posts a message to shareHandler, which shows
 * the result and closes the loading dialog once every selected platform has answered. onResume
 * re-reads the bindings so that returning from the settings screen refreshes the icons.
 */
package com.jalrarix.bbs.ui.post;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.ui.setting.WeiboShareSettingActivity;
import com.jalrarix.bbs.ui.thirdpart.auth.BBSWeiboAuthActivity;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.inter.DialogOnPositiveListener;
import com.jalrarix.core.thirdpart.auth.Thirdpart;
import com.jalrarix.core.thirdpart.auth.WeiboAsyncRequest;
import com.jalrarix.core.thirdpart.auth.WeiboException;
import com.jalrarix.core.util.ActivityUtil;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;

public class WeiboShareEditActivity extends BaseCommonActivity {
	private BBSApplication hfbbs;
	private com.jalrarix.bbs.model.Thread thread;
	private TextView top_nav_title;
	private Button top_do_btn, top_back_btn;
	private EditText et_share_content;
	private ImageView iv_sina, iv_qqw, pic;
	private String content;
	private String picPath;
	private ImageView ivDelPic;
	private boolean sinaWeiboSelected = false;
	private boolean qqWeiboSelected = false;
	/**
	 * The sent and success flags are written by the request listeners and read by shareHandler.
	 * Together they decide when the loading dialog closes and whether the screen finishes.
	 */
	private boolean qqSended = false;
	private boolean qqSuccess = false;
	private boolean sinaSended = false;
	private boolean sinaSuccess = false;
	private String sinaError;
	private String qqError;

	// arg1: 256 = Sina, 257 = QQ; arg2: 273 = success, 272 = failure
	private Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 256) {
				if (msg.arg2 == 273) {
					showToast(getResources().getString(R.string.text_weibo_share_success, "新浪"));
				} else {
					showToast(R.string.text_weibo_share_error_sina);
				}
			} else if (msg.arg1 == 257) {
				if (msg.arg2 == 273) {
					showToast(getResources().getString(R.string.text_weibo_share_success, "腾讯"));
				} else {
					showToast(R.string.text_weibo_share_error_qq);
				}
			}

			// Only the platforms selected at send time are waited for. For example, with both
			// selected and Sina answering first, qqSended is still false, so the dialog stays
			// open. When QQ later fails, the dialog closes but the activity stays, so the user can
			// send again.
			if (sinaWeiboSelected && qqWeiboSelected) {
				if (qqSended && sinaSended) {
					dismissLoadingDialog();
					if (sinaSuccess && qqSuccess) {
						finish();
					}
				}
			} else if (sinaWeiboSelected && !qqWeiboSelected) {
				if (sinaSended) {
					dismissLoadingDialog();
					if (sinaSuccess) {
						finish();
					}
				}
			} else if (!sinaWeiboSelected && qqWeiboSelected) {
				if (qqSended) {
					dismissLoadingDialog();
					if (qqSuccess) {
						finish();
					}
				}
			}
		};
	};

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.weibo_share_edit);
		hfbbs = (BBSApplication) this.getApplication();
		// initData dereferences this thread without a null check, so callers must put a "thread"
		// extra in the intent.
		thread = (com.jalrarix.bbs.model.Thread) getIntent().getSerializableExtra("thread");
	}

	@Override
	protected void initView() {
		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText("微博分享");
		et_share_content = (EditText) findViewById(R.id.et_share_content);
		iv_sina = (ImageView) findViewById(R.id.iv_sina);
		iv_qqw = (ImageView) findViewById(R.id.iv_qqw);
	}

	@Override
	protected void initData() {
		// The prefilled text is the subject, forum name and app name joined by dashes, followed by
		// the thread URL and a trailing space.
		et_share_content.setText(thread.getSubject() + "-" + thread.getFname() + "-"
				+ getResources().getString(R.string.app_name) + " 详见" + thread.getUrl() + " ");
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		top_do_btn = (Button) findViewById(R.id.top_do_btn);
		top_do_btn.setBackgroundResource(R.drawable.button_send);
		top_do_btn.setVisibility(View.VISIBLE);
		top_do_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Trimming makes whitespace-only input count as empty. The editor is then cleared
				// so that the leftover spaces disappear.
				String share_content = et_share_content.getText().toString().trim();
				if (TextUtils.isEmpty(share_content)) {
					showToast(R.string.text_share_null);
					et_share_content.setText("");
					et_share_content.requestFocus();

				} else if (!sinaWeiboSelected && !qqWeiboSelected) {
					showToast(R.string.text_share_way_null);
				} else {
					// Binding is checked again at send time, because it can change after an icon
					// was selected. Returning here aborts the whole send, so nothing is posted
					// even if the other selected platform is bound.
					if (sinaWeiboSelected) {
						if (!Thirdpart.getInstace(WeiboShareEditActivity.this).isBind(1)) {
							ActivityUtil.showConfrimDialog(WeiboShareEditActivity.this,
									R.string.text_weibo_account_not_bind, new DialogOnPositiveListener() {

										@Override
										public void onPositive(DialogInterface dialog) {
											Intent intent = new Intent(WeiboShareEditActivity.this,
													WeiboShareSettingActivity.class);
											startActivity(intent);
										}
									});
							return;
						}
					}
					// Same binding check for QQ, with isBind(2) standing for the QQ account as it
					// does in the icon handler and in onResume.
					if (qqWeiboSelected) {
						if (!Thirdpart.getInstace(WeiboShareEditActivity.this).isBind(2)) {
							ActivityUtil.showConfrimDialog(WeiboShareEditActivity.this,
									R.string.text_weibo_account_not_bind, new DialogOnPositiveListener() {

										@Override
										public void onPositive(DialogInterface dialog) {
											Intent intent = new Intent(WeiboShareEditActivity.this,
													WeiboShareSettingActivity.class);
											startActivity(intent);
										}
									});
							return;
						}
					}
					sinaSended = qqSended = false;// 上次分享的结果不算
					showLoadingDialog(R.string.text_weibo_sharing);
					// One request object serves both platforms. Each request gets its own
					// listener, so results are kept apart by the arg1 code in the message.
					WeiboAsyncRequest weiboRequest = new WeiboAsyncRequest(Thirdpart
							.getInstace(WeiboShareEditActivity.this), WeiboShareEditActivity.this);

					if (sinaWeiboSelected) {
						// Only the Sina request passes picPath. The QQ request below passes null,
						// so no picture goes with it.
						weiboRequest.request(WeiboShareEditActivity.this, BBSWeiboAuthActivity
								.getSinaWeiboAppKeyInfo(), share_content, picPath, new WeiboAsyncRequest.RequestListener() {

							@Override
							public void onIOException(IOException e) {
								// Routing IO failures through onError makes them count as a Sina
								// failure, which sets the sent flag so the dialog can still close.
								onError(new WeiboException(e.getMessage()));
							}

							@Override
							public void onError(WeiboException e) {
								// The flags are set before the message is sent, so the handler
								// sees this platform as finished when it runs the completion
								// check.
								sinaSended = true;
								sinaSuccess = false;
								sinaError = e.getMessage();
								Message msg = new Message();
								msg.arg1 = 256;
								msg.arg2 = 272;
								shareHandler.sendMessage(msg);
							}

							@Override
							public void onComplete(String response) {
								sinaSended = true;
								sinaSuccess = true;
								Message msg = new Message();
								msg.arg1 = 256;
								msg.arg2 = 273;
								shareHandler.sendMessage(msg);
							}
						});
					}
					if (qqWeiboSelected) {
						weiboRequest.request(WeiboShareEditActivity.this, BBSWeiboAuthActivity
								.getQQWeiboAppKeyInfo(), share_content, null, new WeiboAsyncRequest.RequestListener() {

							@Override
							public void onIOException(IOException e) {
								// IO failures on QQ are treated as QQ errors in the same way, so
								// qqSended still becomes true.
								onError(new WeiboException(e.getMessage()));
							}

							@Override
							public void onError(WeiboException e) {
								qqSended = true;
								qqSuccess = false;
								qqError = e.getMessage();
								Message msg = new Message();
								msg.arg1 = 257;
								msg.arg2 = 272;
								shareHandler.sendMessage(msg);
							}

							@Override
							public void onComplete(String response) {
								qqSended = true;
								qqSuccess = true;
								Message msg = new Message();
								msg.arg1 = 257;
								msg.arg2 = 273;
								shareHandler.sendMessage(msg);
							}
						});
				}
			}
		}
		});

		iv_sina.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selection can toggle only for a bound account. An unbound account instead gets a
				// confirm dialog that opens the share settings screen, and the flag stays false.
				if (Thirdpart.getInstace(WeiboShareEditActivity.this).isBind(1)) {
					iv_sina.setImageResource(R.drawable.icon_sina_checked);
					if (sinaWeiboSelected) {
						sinaWeiboSelected = false;
						iv_sina.setImageResource(R.drawable.icon_sina);
					} else {
						sinaWeiboSelected = true;
						iv_sina.setImageResource(R.drawable.icon_sina_checked);
					}
				} else {
					ActivityUtil.showConfrimDialog(WeiboShareEditActivity.this, R.string.text_weibo_account_not_bind,
							new DialogOnPositiveListener() {

								@Override
								public void onPositive(DialogInterface dialog) {
									Intent intent = new Intent(WeiboShareEditActivity.this,
											WeiboShareSettingActivity.class);
									startActivity(intent);
								}
							});
				}
			}
		});
		iv_qqw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle rule for QQ. Each tap flips qqWeiboSelected and swaps between the
				// plain and checked icons.
				if (Thirdpart.getInstace(WeiboShareEditActivity.this).isBind(2)) {
					iv_qqw.setImageResource(R.drawable.icon_qqw_checked);
					if (qqWeiboSelected) {
						qqWeiboSelected = false;
						iv_qqw.setImageResource(R.drawable.icon_qqw);

					} else {
						qqWeiboSelected = true;
						iv_qqw.setImageResource(R.drawable.icon_qqw_checked);
					}
				} else {
					ActivityUtil.showConfrimDialog(WeiboShareEditActivity.this, R.string.text_weibo_account_not_bind,
							new DialogOnPositiveListener() {

								@Override
								public void onPositive(DialogInterface dialog) {
									Intent intent = new Intent(WeiboShareEditActivity.this,
											WeiboShareSettingActivity.class);
									startActivity(intent);
								}
							});
				}

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Icons are first reset to the bound or unauthorised image, and any account that is no
		// longer bound loses its selection. The checked image is then laid on top only for
		// selections that survive, so a platform unbound in settings cannot be sent to after
		// returning.
		if (Thirdpart.getInstace(WeiboShareEditActivity.this).isBind(1)) {
			iv_sina.setImageResource(R.drawable.icon_sina);
		} else {
			iv_sina.setImageResource(R.drawable.icon_sina_unauth);
			sinaWeiboSelected = false;
		}
		if (Thirdpart.getInstace(WeiboShareEditActivity.this).isBind(2)) {
			iv_qqw.setImageResource(R.drawable.icon_qqw);
		} else {
			iv_qqw.setImageResource(R.drawable.icon_qqw_unauth);
			qqWeiboSelected = false;
		}
		if (sinaWeiboSelected) {
			iv_sina.setImageResource(R.drawable.icon_sina_checked);
		}
		if (qqWeiboSelected) {
			iv_qqw.setImageResource(R.drawable.icon_qqw_checked);
		}
	}
}
