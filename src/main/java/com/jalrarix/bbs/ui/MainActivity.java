/*
 * Hosts the app's main tabbed screen: five tabs, a top bar whose left button toggles the sliding
 * menu, and a right button whose look and action depend on the current tab. Creation registers
 * five broadcast receivers, which are unregistered in onDestroy. It also starts an upgrade check
 * when the network is connected and a background auto-login task. Login, logout and mobile-binding
 * broadcasts refresh the title and menu. The photo flow runs from the camera popup through
 * onActivityResult to a crop intent and then to the upload screen, keyed by request codes.
 * Throughout that flow, tempfile is the single shared image path.
 */
package com.jalrarix.bbs.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.User;
import com.jalrarix.bbs.photos.PhotoActivity;
import com.jalrarix.bbs.photos.UpLoadActivity;
import com.jalrarix.bbs.ui.event.EventActivity;
import com.jalrarix.bbs.ui.forum.ForumActivity;
import com.jalrarix.bbs.ui.index.IndexActivity;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.bbs.ui.post.QuickPostActivity;
import com.jalrarix.bbs.ui.square.ServiceSquareActivity;
import com.jalrarix.bbs.util.TabsUtil;
import com.jalrarix.bbs.view.BbsSlidingMenuView;
import com.jalrarix.core.action.TabChangeReceiver;
import com.jalrarix.core.action.TabChanger;
import com.jalrarix.core.activity.BaseTabActivity;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.task.UpgradeTask;
import com.jalrarix.core.util.DeviceUtil;
import com.jalrarix.core.view.ConfirmDialog;
import com.jalrarix.whbbs.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 主界面
 */
public class MainActivity extends BaseTabActivity implements TabChanger {
	/**
	 * Built in preparedCreate; the receivers and onResume check it for null before touching it.
	 */
	private BbsSlidingMenuView menu;
	private TextView title;
	private ImageView user_icon;
	private ImageView user_arrow;
	private Button top_back_btn;
	private Button write_btn;

	private BBSApplication bbsApp;
	private User user;
	private PopupWindow popWinUserMenu;
	private ImageView selected_bg;
	/**
	 * Screen x offset the tab highlight ended at after the last animation, so the next slide
	 * starts from there.
	 */
	private int fromXDelta;
	private TabChangeReceiver tabChangeReceiver;
	private TabHost tabs;
	private TabWidget tabWidget;
	private int fromType;
	private ImageView splash2;

	/**
	 * Runs the whole screen setup; the order matters because later steps use views and the tab
	 * host found earlier.
	 */
	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.main);
		bbsApp = (BBSApplication) mApplication;
		// filename is an instance field with an initializer, so it is already set here even though
		// it is declared further down.
		tempfile = new File(filename);
		CorePreferences.DEBUG("tempfile" + tempfile);
		registerReceiver(mLoggedInReceiver, new IntentFilter(
				"com.jalrarix.core.action.LOGGED_IN"));
		registerReceiver(bindMobileStatusChangeReceiver, new IntentFilter(
				"com.jalrarix.bbs.action.BIND_MOBILE_STATUS_CHANGE"));
		registerReceiver(mLoggedOutAccountReceiver, new IntentFilter(
				"com.jalrarix.core.action.LOGGED_OUT_ACCOUNT"));
		registerReceiver(camera_pupReceiver, new IntentFilter(
				"com.jalrarix.bbs.action.reset_camera_popuwindow"));

		menu = new BbsSlidingMenuView(this);
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setBackgroundResource(R.drawable.btn_sliding_menu);
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.getSlidingMenu().toggle();
			}
		});
		title = (TextView) findViewById(R.id.title);
		user_icon = (ImageView) findViewById(R.id.user_icon);
		user_arrow = (ImageView) findViewById(R.id.user_arrow);
		write_btn = (Button) findViewById(R.id.write_btn);
		write_btn.setVisibility(View.VISIBLE);
		write_btn.setBackgroundResource(R.drawable.write_btn);
		write_btn.setText(null);

		setCamera();

		// On auto-login, the title is filled from whatever user the application already holds,
		// before the Login task finishes.
		if (bbsApp.getAutoLogin()) {
			initTitle();
		}

		selected_bg = (ImageView) findViewById(R.id.selected_bg);

		// The field is always null on first creation, so the receiver is built and registered
		// once; onDestroy unregisters it.
		if (tabChangeReceiver == null) {
			tabChangeReceiver = new TabChangeReceiver(this);
			registerReceiver(tabChangeReceiver, new IntentFilter("com.jalrarix.core.action.CHANGE_TAB"));
		}

		if (DeviceUtil.isNetConnect(bbsApp)) {
			new UpgradeTask(MainActivity.this, true).execute();
		}

		tabs = getTabHost();
		tabWidget = tabs.getTabWidget();

		Intent index = new Intent(this, IndexActivity.class);
		Intent forum = new Intent(this, ForumActivity.class);
		Intent event = new Intent(this, EventActivity.class);
		Intent photo = new Intent(this,PhotoActivity.class);
		Intent square = new Intent(this, ServiceSquareActivity.class);

		// Tab ids "0" to "4" must match tab positions, because onTabChanged parses the id back
		// into an index for translate.
		TabHost.TabSpec tab_index = tabs.newTabSpec("0").setContent(index);
		setCustomizedTabIndicator(tab_index, tabWidget, "聚焦", getResources().getDrawable(R.drawable.ic_tab_focus));
		tabs.addTab(tab_index);

		TabHost.TabSpec tab_forum = tabs.newTabSpec("1").setContent(forum);
		setCustomizedTabIndicator(tab_forum, tabWidget, "版块", getResources().getDrawable(R.drawable.ic_tab_block));
		tabs.addTab(tab_forum);

		TabHost.TabSpec tab_photo = tabs.newTabSpec("2").setContent(photo);
		// The middle photo tab uses its own indicator layout and an empty title.
		setCustomizedTabIndicator1(tab_photo, tabWidget, "", getResources().getDrawable(R.drawable.ic_tab_taking_photos));
		tabs.addTab(tab_photo);

		TabHost.TabSpec tab_event = tabs.newTabSpec("3").setContent(event);
		setCustomizedTabIndicator(tab_event, tabWidget, "活动", getResources().getDrawable(R.drawable.ic_tab_event));
		tabs.addTab(tab_event);

		TabHost.TabSpec tab_square = tabs.newTabSpec("4").setContent(square);
		setCustomizedTabIndicator(tab_square, tabWidget, "广场", getResources().getDrawable(R.drawable.ic_tab_square));
		tabs.addTab(tab_square);
		// A CHANGE_TAB launch intent picks the tab from the tab_index extra, defaulting to 0.
		String action = getIntent().getAction();
		if ("com.jalrarix.core.action.CHANGE_TAB".equals(action)) {
			tabs.bringToFront();
			int tabIndex = getIntent().getIntExtra("tab_index", 0);
			tabs.setCurrentTab(tabIndex);
		} else {
			tabs.setCurrentTab(0);
		}

		// Moves the highlight under the starting tab; fromXDelta starts at 0, so the first slide
		// begins at the left edge.
		translate(tabs.getCurrentTab());

		write_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A user who is not ready is sent to login. Group id 8 without an ismobile value
				// of 1 gets a toast instead of the post screen.
				if (!bbsApp.isReady()) {
					Intent intent = new Intent(MainActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else if (user != null && 8 == user.getGroupid() && (1 != user.getIsmobile())) {
					Toast.makeText(MainActivity.this, R.string.user_inactive_text, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(MainActivity.this,
							QuickPostActivity.class);
					startActivity(intent);
				}

			}
		});

		// Each tab change slides the highlight and rebuilds the right button: tabs 0 and 1 post,
		// tab 2 opens the camera popup, and tabs 3 and 4 hide the button.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				translate(Integer.parseInt(tabId));
				if ("0".equals(tabId) || "1".equals(tabId)) {
					write_btn.setVisibility(View.VISIBLE);
					write_btn.setBackgroundResource(R.drawable.write_btn);
					// The listener is set again here because the photo tab replaces it with the
					// camera listener.
					write_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!bbsApp.isReady()) {
								Intent intent = new Intent(MainActivity.this,
										LoginActivity.class);
								startActivity(intent);
							} else if (user != null && 8 == user.getGroupid() && (1 != user.getIsmobile())) {
								Toast.makeText(MainActivity.this, R.string.user_inactive_text, Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent(MainActivity.this,
										QuickPostActivity.class);
								startActivity(intent);
							}
						}
					});
				} else if ("2".equals(tabId)) {
					write_btn.setVisibility(View.VISIBLE);
					write_btn.setBackgroundResource(R.drawable.camera_btn);
					write_btn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (!bbsApp.isReady()){
								Intent intent = new Intent(MainActivity.this,
										LoginActivity.class);
								startActivity(intent);
							}
							// Shows the camera popup anchored to the bottom of the root bg view.
							camera_pup.showAtLocation(findViewById(R.id.bg), Gravity.BOTTOM, 0, 0);
						}
					});

				} else {
					write_btn.setVisibility(View.GONE);
				}
			}
		});
		// Starts background auto-login; its result is stored on the application and may broadcast
		// LOGGED_IN.
		new Login().execute();
		
		// A fromtype extra of 1 opens the photo tab; any other value, including a missing extra,
		// selects tab 0.
		fromType = getIntent().getIntExtra("fromtype", 0);
		if (fromType==1){
			tabs.setCurrentTab(2);
		}else{
			tabs.setCurrentTab(0);
		}
	}

	public File tempfile;
	private PopupWindow camera_pup;
	private View cameraLayout;
	private Button btn_take_photo;
	private Button btn_choose_photo;
	private Button btn_cancle;
	/**
	 * Request codes shared by startActivityForResult and onActivityResult: 1 is camera capture, 2
	 * is album pick, 3 is crop result.
	 */
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTONONE = 0;
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final int PHOTOZOOM = 2; // 缩放
	/**
	 * Fixed path on external storage that holds the captured, picked and cropped image in turn.
	 */
	private String filename = "/sdcard/whbbs/cc.jpg";
	/**
	 * Sent as the from extra to the upload screen to identify this launcher.
	 */
	private String from = "MAINACTIVITY";

	/**
	 * Cancelled results are ignored. A capture is cropped in place on tempfile. Album data is
	 * cropped into tempfile. A finished crop opens the upload screen with tempfile.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_CANCELED) {
			// Checked before the null-data test because the camera wrote straight to tempfile
			// through EXTRA_OUTPUT and may return no data intent.
			if (requestCode == PHOTOHRAPH) {
				startPhotoZoom(Uri.fromFile(tempfile), Uri.fromFile(tempfile));
			}

			if (data != null) {
				if (requestCode == PHOTOZOOM) {

					startPhotoZoom(data.getData(), Uri.fromFile(tempfile));
				}
				if (requestCode == PHOTORESOULT) {
					Intent intent = new Intent(this, UpLoadActivity.class);
					CorePreferences.DEBUG("file____path" + tempfile.getAbsolutePath());
					intent.putExtra("file", tempfile);
					intent.putExtra("from", from);
					startActivity(intent);
				}

				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 to filename. It returns null for a null bitmap;
	 * otherwise it returns a File for filename even when the write threw.
	 */
	private File bitmapToFile(Bitmap photo) {
		if (photo == null) {
			return null;
		}
		try {
			FileOutputStream out = new FileOutputStream(filename);
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new File(filename);
	}

	/**
	 * Builds the bottom camera popup once; the tab-2 button, onResume and camera_pupReceiver all
	 * act on this one instance.
	 */
	private void setCamera() {

		cameraLayout = View.inflate(this, R.layout.camera_popview_layout, null);

		camera_pup = new PopupWindow(cameraLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set together with outside-touchable and focusable, so touches
		// outside the popup and the back key can close it.
		camera_pup.setBackgroundDrawable(new BitmapDrawable());
		camera_pup.setAnimationStyle(R.style.AnimationFade);
		camera_pup.setOutsideTouchable(true);
		camera_pup.setFocusable(true);
		btn_take_photo = (Button) cameraLayout.findViewById(R.id.btn_take_photo);
		btn_choose_photo = (Button) cameraLayout.findViewById(R.id.btn_choose_photo);
		btn_cancle = (Button) cameraLayout.findViewById(R.id.btn_cancle);
		btn_take_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Creates the folder first, so that createNewFile on tempfile inside it can
				// succeed.
				File floder = new File("/sdcard/whbbs/");
				if (!floder.exists()) {
					floder.mkdirs();
				}
				try {
					if (!tempfile.exists()) {
						tempfile.createNewFile();
					}
					if (tempfile != null && tempfile.exists()) {
						Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
						it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempfile));
						// The camera saves the full image to tempfile; the result comes back with
						// request code 1.
						startActivityForResult(it, PHOTOHRAPH);
					} else {
						Toast.makeText(MainActivity.this, R.string.no_sd_info, Toast.LENGTH_SHORT).show();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(MainActivity.this, R.string.no_sd_info, Toast.LENGTH_SHORT).show();
				}

			}
		});
		btn_choose_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens an image picker over external media; the chosen Uri returns in data with
				// request code 2.
				Intent intentAlbum = new Intent(Intent.ACTION_GET_CONTENT, null);
				intentAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
				startActivityForResult(intentAlbum, PHOTOZOOM);
			}
		});
		btn_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (camera_pup != null) {
					camera_pup.dismiss();
				}
			}
		});

		// Returning false leaves the back key unconsumed after the popup is dismissed.
		cameraLayout.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (camera_pup != null) {
						camera_pup.dismiss();
					}
				}
				return false;
			}
		});

	}

	/**
	 * When the application is ready, it shows the current user's name and icon; otherwise it shows
	 * the app name and hides the user icon and arrow.
	 */
	public void initTitle() {
		if (bbsApp.isReady()) {
			user = bbsApp.getCurrentUser();
			title.setText(user.getUsername());
			user_icon.setVisibility(View.VISIBLE);
		} else {
			title.setText(R.string.app_name);
			user_icon.setVisibility(View.GONE);
			user_arrow.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		if (bbsApp.isReady()) {
			if (camera_pup == null)
				camera_pup.showAtLocation(findViewById(R.id.bg), Gravity.BOTTOM, 0, 0);
		} else {
			// When the application is not ready, any open camera popup is closed on resume.
			if (camera_pup != null)
				camera_pup.dismiss();
		}
		if (menu != null) {
			menu.checkMsg();
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press, not key repeats, opens the exit dialog; super.onKeyDown is not
		// called, so default back handling does not run here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitDialog();
		}
		return false;
	}

	/**
	 * Each tab owns a fifth of the screen width. For example, at width 1080 the highlight is 216
	 * wide, and moving to tab 3 slides it from the old offset to 648.
	 */
	private void translate(int tab) {

		int width = getWindowManager().getDefaultDisplay().getWidth();

		ViewGroup.LayoutParams linearParams = selected_bg.getLayoutParams();
		linearParams.width = width  / 5;
		selected_bg.setLayoutParams(linearParams);

		int toXDelta = tab * width  / 5;
		Animation animation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
		// setFillAfter keeps the highlight at its end position, since the animation does not move
		// the view's layout.
		animation.setFillAfter(true);
		animation.setDuration(200);
		selected_bg.startAnimation(animation);

		fromXDelta = toXDelta;
	}

	/**
	 * Installs a layout factory that gives icon menu items a custom background. It returns null
	 * for every other view name, or when creation fails, so normal inflation takes over.
	 */
	protected void setMenuBackground() {

		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			public View onCreateView(String name, Context context, AttributeSet attrs) {
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						final View itemView = getLayoutInflater().createView(name, null, attrs);

						// The background is set in a posted runnable, so it is applied after the
						// inflater has finished with the view.
						new Handler().post(new Runnable() {
							public void run() {
								itemView.setBackgroundResource(R.drawable.img_general_background);
							}
						});
						return itemView;
					} catch (InflateException e) {
					} catch (ClassNotFoundException e) {
					}
				}
				return null;
			}
		});
	}

	/**
	 * Runs auto-login off the main thread when a stored username and password exist and auto-login
	 * is on. Otherwise it stores and returns a User built with 0.
	 */
	private class Login extends AsyncTask<Void, Void, User> {
		@Override
		protected User doInBackground(Void... params) {
			User user;
			String username = bbsApp.getUsername();
			String password = bbsApp.getPassword();

			if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && bbsApp.getAutoLogin()) {
				user = bbsApp.getApi().login(username, password);
			} else {
				user = new User(0);
				bbsApp.setUser(user);
			}

			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			// A result of 1 counts as a successful login and notifies receivers; the returned user
			// is stored either way.
			if (1 == user.getResult()) {
				Intent intent = new Intent("com.jalrarix.core.action.LOGGED_IN");
				sendBroadcast(intent);
			}

			bbsApp.setUser(user);
		}

	}

	/**
	 * On login, refreshes the menu's view and mobile state, then the title.
	 */
	private BroadcastReceiver mLoggedInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (menu != null) {
				menu.setViewStatus();
				menu.resetMobile();
			}

			initTitle();
		}
	};

	private BroadcastReceiver bindMobileStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (menu != null) {
				menu.resetMobile();
			}
		}
	};

	/**
	 * The Logout task is created before the user is replaced, so it captures the old user's uid.
	 */
	private BroadcastReceiver mLoggedOutAccountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new Logout().execute();

			bbsApp.setUser(new User());
			if (menu != null) {
				menu.setViewStatus();
			}
			initTitle();
		}
	};

	/**
	 * Confirming the dialog logs out on the server, broadcasts LOGGED_OUT and clears the user;
	 * cancelling only closes the dialog.
	 */
	public void exitDialog() {
		new ConfirmDialog.Builder(this).setTitle(R.string.app_name).setMessage("您确定要退出吗？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// As in the logged-out receiver, Logout is constructed before setUser, so
						// it sends the uid of the user being logged out.
						new Logout().execute();
						Intent intent = new Intent("com.jalrarix.core.action.LOGGED_OUT");
						sendBroadcast(intent);
						bbsApp.setUser(new User());
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();

	}

	/**
	 * Inflates a tab indicator with an icon and title and attaches it to the spec through
	 * TabsUtil; it must run before addTab.
	 */
	private void setCustomizedTabIndicator(TabHost.TabSpec tabSpec, ViewGroup group, String title,
			Drawable drawable) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator_view_main, group, false);
		((ImageView)view.findViewById(R.id.tab_img)).setImageDrawable(drawable);
		((TextView)view.findViewById(R.id.title)).setText(title);
		TabsUtil.setTabIndicator(tabSpec, title, null, view);
	}
	private void setCustomizedTabIndicator1(TabHost.TabSpec tabSpec, ViewGroup group, String title,
			Drawable drawable) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_two_indicator_view_main, group, false);
		((ImageView)view.findViewById(R.id.tab_img1)).setImageDrawable(drawable);
		((TextView)view.findViewById(R.id.title1)).setText(title);
		TabsUtil.setTabIndicator(tabSpec, title, null, view);
	}

	/**
	 * Called through TabChanger when a CHANGE_TAB broadcast arrives; it selects the tab and also
	 * slides the highlight directly.
	 */
	@Override
	public void changeTab(int tab) {
		getTabHost().setCurrentTab(tab);
		translate(tab);
	}

	/**
	 * 退出
	 */
	private class Logout extends AsyncTask<Void, Void, String> {
		/**
		 * Read from the current user when the task is constructed, not when it runs, so later
		 * setUser calls do not change it.
		 */
		private final String uid = bbsApp.getCurrentUser().getUid();

		@Override
		protected String doInBackground(Void... params) {
			return bbsApp.getApi().clientLogout(uid);
		}

		@Override
		protected void onPostExecute(String res) {
			// The server's reply is only logged: "1" as success, anything else, including null, as
			// failure.
			if ("1".equals(res))
				CorePreferences.DEBUG("clientLogout success!");
			else {
				CorePreferences.ERROR("clientLogout fail!");
			}

		}
	}

	/**
	 * Unregisters all five receivers registered in preparedCreate.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mLoggedInReceiver);
		unregisterReceiver(bindMobileStatusChangeReceiver);
		unregisterReceiver(mLoggedOutAccountReceiver);
		unregisterReceiver(tabChangeReceiver);	
		unregisterReceiver(camera_pupReceiver);		
		super.onDestroy();
	}

	/**
	 * Lets other screens close the camera popup by broadcasting reset_camera_popuwindow.
	 */
	public BroadcastReceiver camera_pupReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(camera_pup!=null){
				camera_pup.dismiss();
			}
			
		}
	};
	
	/**
	 * Asks a crop activity for a 1:1 region scaled to 1000 by 1000 JPEG and written to output; the
	 * result returns with request code 3.
	 */
	public void startPhotoZoom(Uri input, Uri output) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(input, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		// aspectX aspectY 是宽高的比例
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 1000);
		intent.putExtra("outputY", 1000);

		intent.putExtra("scale", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		startActivityForResult(intent, PHOTORESOULT);
	}

}
