/*
 * Hosts a three-tab photo screen (atlas, topics and personal), each tab backed by its own
 * activity. On creation it fetches the tag list in the background into a grid shown in a drop-down
 * popup, and fetches it again whenever the getTag broadcast arrives. Tapping the atlas tab while
 * it is already selected opens that popup. Picking a tag broadcasts the chosen id and name, and
 * closing the popup relabels the tab. The isclick flag is shared by the tab-change listener and
 * the atlas tab's click listener so they can tell a tab switch from a repeat tap.
 */
package com.jalrarix.bbs.photos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.TabAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Atlas;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.core.activity.BaseTabActivity;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PhotoActivity extends BaseTabActivity {
	private PopupWindow tabPup;
	private GridView tabView;
	private View tablayout;
	private String tagId;
	private ImageView ic_atlas_arrow;
	private TextView txt_ic_tab;
	/**
	 * Last tag picked in the popup; while it is null, the atlas tab keeps the label 图集.
	 */
	private String tagName;
	private TabHost tabs;
	private TabWidget tabWidget;
	/**
	 * Set by the tab-change listener on every switch and cleared by the atlas tab's click handler,
	 * so a tap that switches tabs does not also open the popup.
	 */
	private boolean isclick;
	private String changTab = "";
	private BBSApplication hfbbs;
	private int listSize;
	private TabAdapter tabAdapter;
	private String app = "PHOTOACTIVITY";

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.photo_layout);
		hfbbs = (BBSApplication) getApplication();
		// Registered here and unregistered in onDestroy; each broadcast on this action reloads the
		// tags.
		registerReceiver(getTag, new IntentFilter(
				"com.jalrarix.bbs.action.getTag"));
		tabs = getTabHost();
		tabWidget = tabs.getTabWidget();
		tabWidget.setWeightSum(3);
		// The popup and its grid must exist before the dismiss listener is attached below and
		// before GetTags fills the grid.
		initTabPup();
		new GetTags().execute();
		addTab("0", createView(R.drawable.tab_left, "图集", "0"), new Intent(
				PhotoActivity.this, AtlasActivity.class));
		addTab("1", createView(R.drawable.ic_tab_middle, "专题", "1"), new Intent(
				PhotoActivity.this, SpecialSubjectActivity.class));
		addTab("2", createView(R.drawable.tab_right, "我的", "2"), new Intent(
				PhotoActivity.this, PersonalActivity.class));
		// Every branch sets isclick, so the atlas click handler can tell that its own
		// setCurrentTab call caused a switch. Only the atlas tab turns its arrow down when
		// selected; the other tabs reset it to normal.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("0")) {
					getTabHost().setCurrentTab(0);
					isclick = true;
					ImageView iconview = (ImageView) getTabHost().getTabWidget()
							.getChildAt(0)
							.findViewById(R.id.ic_atlas_arrow);
					iconview.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.atlas_arrow_down));
				} else if (tabId.equals("1")) {
					getTabHost().setCurrentTab(1);
					isclick = true;
					ImageView iconview = (ImageView) getTabHost().getTabWidget()
							.getChildAt(0)
							.findViewById(R.id.ic_atlas_arrow);
					iconview.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.atlas_arrow_normal));
				} else if (tabId.equals("2")) {
					isclick = true;
					ImageView iconview = (ImageView) getTabHost().getTabWidget()
							.getChildAt(0)
							.findViewById(R.id.ic_atlas_arrow);
					iconview.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.atlas_arrow_normal));
					// When the application is not ready, LoginActivity is started with tabId 2,
					// and the personal tab is still selected behind it.
					if (!hfbbs.isReady()) {
						Intent intent = new Intent(PhotoActivity.this,
								LoginActivity.class);
						intent.putExtra("tabId", 2);
						startActivity(intent);
						getTabHost().setCurrentTab(2);
					} else {
						getTabHost().setCurrentTab(2);
					}
				}

			}
		});
		// Each dismissal, whether from picking a tag, pressing back or touching outside, turns the
		// arrow back down and relabels the atlas tab. If tagName is null or 全部, the label reads
		// 图集; otherwise it shows the tag name.
		tabPup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				ImageView iconview = (ImageView) getTabHost().getTabWidget()
						.getChildAt(0).findViewById(R.id.ic_atlas_arrow);
				iconview.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.atlas_arrow_down));
				if (tagName != null) {
					if (tagName.equals("全部")) {
						TextView textview = ((TextView) getTabHost()
								.getTabWidget().getChildAt(0)
								.findViewById(R.id.ic_tab));
						textview.setText("图集");
					} else {
						TextView textview = ((TextView) getTabHost()
								.getTabWidget().getChildAt(0)
								.findViewById(R.id.ic_tab));
						textview.setText(tagName);
					}
				} else {
					TextView textview = ((TextView) getTabHost().getTabWidget()
							.getChildAt(0).findViewById(R.id.ic_tab));
					textview.setText("图集");
				}

			}
		});
		// Must come after the addTab calls, since it reaches into the first tab's view.
		setTabClick();
		ImageView iconview = (ImageView) getTabHost().getTabWidget()
				.getChildAt(0).findViewById(R.id.ic_atlas_arrow);
		iconview.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.atlas_arrow_down));
		CorePreferences.DEBUG("ssssss" + isclick);
	}

	/**
	 * view的点击事件
	 * */
	private void setTabClick() {
		// This listener takes over the tab view's clicks, so tab 0 is selected only through
		// setCurrentTab here. For example, from tab 1, setCurrentTab(0) fires onTabChanged, which
		// sets isclick to true, and this tap only clears it. A second tap finds isclick false, so
		// it turns the arrow up and opens the popup. At launch tab 0 is already current and
		// isclick is false, so the first tap opens the popup.
		tabs.getTabWidget().getChildTabViewAt(0)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tabs.setCurrentTab(0);
						 if (isclick) {
						 isclick = false;
						 } else if (!isclick) {
							 ImageView iconview = (ImageView) getTabHost().getTabWidget()
						 			.getChildAt(0).findViewById(R.id.ic_atlas_arrow);
						 					iconview.setBackgroundDrawable(getResources().getDrawable(
						 					R.drawable.atlas_arrow_up));
						 tabPup.showAsDropDown(v);
						 }

					}
				});
	}

	/**
	 * 初始化tab的view
	 * */
	private View createView(int icon, String ic_tab, String tabId) {
		// Inflates one tab indicator. The two view fields are overwritten on each call and end up
		// holding the last tab's views, so the other methods here fetch tab 0's arrow and label
		// through the tab widget.
		View view = LayoutInflater.from(this)
				.inflate(R.layout.item_menu, null);
		ic_atlas_arrow = (ImageView) view.findViewById(R.id.ic_atlas_arrow);
		txt_ic_tab = (TextView) view.findViewById(R.id.ic_tab);
		txt_ic_tab.setText(ic_tab);
		txt_ic_tab.setTextSize(16);
		view.setBackgroundDrawable(getResources().getDrawable(icon));
		// Only the atlas tab's arrow is given an image here.
		if (tabId.equals("0")) {
			ic_atlas_arrow
					.setBackgroundResource(R.drawable.atlas_arrow_normal);
		}
		return view;
	}

	/**
	 * 初始化PopUp
	 * */
	private void initTabPup() {
		tablayout = View.inflate(this, R.layout.choose_tab_popview_layout,
				null);
		tabView = (GridView) tablayout.findViewById(R.id.tab_view);
		tabPup = new PopupWindow(tablayout, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The empty BitmapDrawable background, together with the outside-touchable and focusable
		// settings, lets a touch outside the popup dismiss it.
		tabPup.setBackgroundDrawable(new BitmapDrawable());
		tabPup.setAnimationStyle(R.style.AnimationFade);
		tabPup.setOutsideTouchable(true);
		tabPup.setFocusable(true);
		tablayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Dismisses the popup on back and returns false, so the key event is not reported
				// as consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK && tabPup != null) {
					tabPup.dismiss();
				}
				return false;
			}
		});
		tabView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Position indexes the adapter loaded by GetTags. The chosen id and name go out on
				// the AtlasrefershReceiver action, and the dismiss that follows relabels the tab.
				tagId = ((Atlas) tabAdapter.getItem(position)).getTagid();
				tagName = ((Atlas) tabAdapter.getItem(position)).getTagname();
				Intent intent = new Intent(
						"com.jalrarix.bbs.action.AtlasrefershReceiver");
				intent.putExtra("tagId", tagId);
				intent.putExtra("tagName", tagName);
				sendBroadcast(intent);
				tabPup.dismiss();
			}
		});
	}

	private void updateTab(final TabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i);
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);
			if (tabHost.getCurrentTab() == 0) {
				tv.setText(tagName);
			} else {
				tv.setText("图集");
			}

		}
	}

	public BroadcastReceiver getTag = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast starts a new fetch whose result replaces the grid's adapter.
			new GetTags().execute();
		}
	};

	private class GetTags extends AsyncTask<Boolean, Void, java.util.List<Atlas>> {

		@Override
		protected List<Atlas> doInBackground(Boolean... params) {
			try {
				// Any of the three caught exceptions falls through to the null return, which
				// onPostExecute treats as a failure.
				return hfbbs.getApi().getTags();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(java.util.List<Atlas> atals_Tag) {
			// A null result means the fetch failed; the toast is shown and any earlier adapter
			// stays in place.
			if (null == atals_Tag) {
				Toast.makeText(PhotoActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				listSize = atals_Tag.size();
				// A new adapter is built on every load from the list size and the app identifier;
				// clear and then addAll fill it with the fetched tags.
				tabAdapter = new TabAdapter(PhotoActivity.this, listSize, app);
				tabView.setAdapter(tabAdapter);
				tabAdapter.clear();
				tabAdapter.addAll(atals_Tag);
				tabAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		}
		// Returns false for every key, so no key is reported as handled here.
		return false;
	}

	@Override
	protected void onDestroy() {
		// The popup is dismissed and dropped before teardown, and the receiver registered in
		// preparedCreate is removed before super.onDestroy runs.
		if (tabPup != null) {
			tabPup.dismiss();
			tabPup = null;
		}
		unregisterReceiver(getTag);
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
