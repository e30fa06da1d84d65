/*
 * Hosts the forum screens as tabs: index 0 holds hot forums, index 1 all forums and, when the
 * application reports ready, index 2 the user's favourite forums. initTitle either adds or shows
 * the third tab and sets the weight sum to 3, or hides it, sets the sum to 2 and returns to tab 0.
 * It runs at creation and on each login or logout broadcast. The starting tab comes from the
 * launching intent, and onResume jumps to favourites once. A user popup menu is built here and
 * closed by the back key.
 */
package com.jalrarix.bbs.ui.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.User;
import com.jalrarix.bbs.util.TabsUtil;
import com.jalrarix.core.activity.BaseTabActivity;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.whbbs.activity.R;

public class ForumActivity extends BaseTabActivity{
     
	private TabHost tabs;
	private TabWidget tabWidget;
	
	private ImageView user_icon;
	private ImageView user_arrow;
	private boolean flag;
	/**
	 * Stays false until the first onResume that finds the application ready. It limits that jump
	 * to tab 2 to once per activity instance.
	 */
	private boolean firstLoginedCreate;
	private View userMenuView;
	private PopupWindow popWinUserMenu;
	private TextView menu_user_info_item;
	private TextView menu_user_thread_item;
	private TextView menu_user_fav_item;
	
	private BBSApplication hfbbs;
	private User user;

	
	private BroadcastReceiver mLoggedInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initTitle();
		}
	};
	
	
	private BroadcastReceiver mLoggedOutAccountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initTitle();
		}
	};

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.forum_layout);
		
		// Both receivers are unregistered in onDestroy.
		registerReceiver(mLoggedInReceiver, new IntentFilter("com.jalrarix.core.action.LOGGED_IN"));
		registerReceiver(mLoggedOutAccountReceiver, new IntentFilter("com.jalrarix.core.action.LOGGED_OUT_ACCOUNT"));
		
		
		hfbbs = (BBSApplication) getApplication();
		Intent intent1=new Intent(this,AllForumActivity.class);
		Intent intent2=new Intent(this,HotForumActivity.class);
		tabs = getTabHost();
		
		tabWidget = getTabHost().getTabWidget();
		// Two visible tabs share the width. initTitle raises this to 3 when the favourites tab
		// shows.
		tabWidget.setWeightSum(2);
		
		// Hot forums are added first, so they sit at index 0 and all forums at index 1.
		TabHost.TabSpec tabspec2 = tabs.newTabSpec("0").setContent(intent2);
		setCustomizedTabIndicator(tabspec2, tabWidget, "热门版块", null);
		tabs.addTab(tabspec2);
		
		TabHost.TabSpec tabspec1 = tabs.newTabSpec("1").setContent(intent1);
		setCustomizedTabIndicator(tabspec1, tabWidget, "全部版块", null);
		tabs.addTab(tabspec1);
		
		//init pop menu
		userMenuView = super.getLayoutInflater().inflate(R.layout.pop_user_menu, null);
		// The popup fills the screen and is focusable and touchable, so it takes input while
		// shown.
		popWinUserMenu = new PopupWindow(userMenuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popWinUserMenu.setFocusable(true);
		popWinUserMenu.setTouchable(true);
		popWinUserMenu.setBackgroundDrawable(new BitmapDrawable());
		menu_user_info_item = (TextView) userMenuView.findViewById(R.id.menu_user_info_item);
		menu_user_thread_item = (TextView) userMenuView.findViewById(R.id.menu_user_thread_item);
		menu_user_fav_item = (TextView) userMenuView.findViewById(R.id.menu_user_fav_item);
		menu_user_info_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		menu_user_thread_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		menu_user_fav_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		// Runs before the tab choice below, so that when the application is ready, tab index 2
		// already exists.
		initTitle();
		String action = getIntent().getAction();
		// A CHANGE_TAB launch picks the tab from the "tab_index" extra, which defaults to 0 if
		// absent.
		if("com.jalrarix.core.action.CHANGE_TAB".equals(action)){
			tabs.bringToFront();
			int i= getIntent().getIntExtra("tab_index", 0);
			tabs.setCurrentTab(i);
		}else{
			if(hfbbs.isReady()){
				tabs.setCurrentTab(2);
			}else{
				tabs.setCurrentTab(0);
			}
		}
	
	}

	private void setCustomizedTabIndicator(TabHost.TabSpec tabSpec, ViewGroup vg,
			String title, Drawable indicatorIcon) {
		// Inflated against the widget for its layout params but not attached, then passed to
		// TabsUtil.setTabIndicator with the title.
		View tabIndicatorView = LayoutInflater.from(this).inflate(R.layout.tab_indicator_view,
				vg, false);
		// Every tab's indicator gets the same selected background drawable.
		tabIndicatorView.findViewById(R.id.tab_cust).setBackgroundResource(
				R.drawable.ic_top_tab_selected);
		((TextView)tabIndicatorView.findViewById(R.id.title)).setText(title);
		TabsUtil.setTabIndicator(tabSpec, title, null, tabIndicatorView);
	}

	public void initTitle(){
		if(hfbbs.isReady()){
			user=hfbbs.getCurrentUser();
			tabWidget.setWeightSum(3);
			if(tabs.getTabWidget().getChildAt(2)!=null){// 收藏页已加过：重新显示，不再加一个
				tabs.getTabWidget().getChildAt(2).setVisibility(View.VISIBLE);
				return;
			}
			// The first time the application is ready, this adds FavForumActivity with tag "2",
			// which becomes index 2 after the two fixed tabs.
			Intent intent3=new Intent(this,FavForumActivity.class);
			TabHost.TabSpec tabspec3 = tabs.newTabSpec("2").setContent(intent3);
			setCustomizedTabIndicator(tabspec3, tabWidget, "我的收藏", null);
			tabs.addTab(tabspec3);	
		}else{
			// Acts only if the favourites tab was added earlier. The tab is hidden rather than
			// removed, so a later login can show it again.
			if(tabs.getTabWidget().getChildAt(2)!=null){
				tabs.getTabWidget().getChildAt(2).setVisibility(View.GONE);
				tabWidget.setWeightSum(2);
				// Moves off the hidden tab so it does not stay current.
				tabs.setCurrentTab(0);
			}
			
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// The back key is consumed only when it closes the open popup. Otherwise false is
			// returned without calling super.
			if (popWinUserMenu != null && popWinUserMenu.isShowing()) {
				popWinUserMenu.dismiss();
				handled = true;
			}
		}
		return handled;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedInReceiver);
		unregisterReceiver(mLoggedOutAccountReceiver);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Switches to favourites once, the first time the activity resumes with the application
		// ready.
		if (hfbbs.isReady() && (!firstLoginedCreate)) {
			firstLoginedCreate = true;
			tabs.setCurrentTab(2);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private class Logout extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Sends the current user's uid, so a current user must exist.
			return hfbbs.getApi().clientLogout(hfbbs.getCurrentUser().getUid());
		}

		@Override
		protected void onPostExecute(String res) {
			// A response of exactly "1" is logged as success. Anything else, null included, is
			// logged as failure.
			if ("1".equals(res)) {
				CorePreferences.DEBUG("clientLogout success!");
			} else {
				CorePreferences.ERROR("clientLogout fail!");
			}
		}
	}

}
