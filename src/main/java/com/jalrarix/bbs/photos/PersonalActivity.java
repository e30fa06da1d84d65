/*
 * Shows the current user's photo sets in a pull-to-refresh grid and opens a set's detail screen on
 * tap. Pull-down, the retry text, the load at the end of initData and a refreshatlas broadcast all
 * call refreshDate, and pull-up calls getMoreDate. Both start getMySpecialList with the shared
 * refreshInfo and adapter, and its result decides whether the grid, the retry text or the empty
 * text is visible. Both receivers are registered in preparedCreate and unregistered in onDestroy,
 * so those calls must stay paired.
 */
package com.jalrarix.bbs.photos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.PhotoAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Atlas;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.task.BaseGridAsyncTask;
import com.jalrarix.core.util.RefreshInfo;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshBase;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshGridView;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 个人专辑列表
 */
public class PersonalActivity extends BaseCommonActivity {
	private BBSApplication hfbbs;// Application
	private PullToRefreshGridView mPullRefreshGridView;
	private PhotoAdapter photo_Adapter;
	private RefreshInfo refreshInfo;
	private TextView reply_click,no_atlas;
	
	/**
	 * Handed to PhotoAdapter in initData.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
               msg.what=0;
				break;
			default:
				break;
			}
		}
	};
	public BroadcastReceiver refershReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshDate();
		}
	};
	/**
	 * On logout the grid content is dropped and the empty text hidden; no reload is started.
	 */
	private BroadcastReceiver mLoggedOutAccountReceiver =new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			photo_Adapter.clear();
			no_atlas.setVisibility(View.GONE);
	
		}
	};
	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.atlas_layout);
		hfbbs=(BBSApplication) getApplication();
		refreshInfo = new RefreshInfo();
		// Set before any load task is created, so every task built from this RefreshInfo sees it.
		refreshInfo.setAvgpage(30);
		this.registerReceiver(refershReceiver, new IntentFilter("com.jalrarix.bbs.action.refreshatlas"));
		this.registerReceiver(mLoggedOutAccountReceiver, new IntentFilter("com.jalrarix.core.action.LOGGED_OUT_ACCOUNT"));
	}
      
	@Override
	protected void initView() {
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		reply_click=(TextView) findViewById(R.id.reply_click);
		 no_atlas=(TextView) findViewById(R.id.no_atlas);
		// The retry text shown after a failed load reloads the list.
		reply_click.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 刷新数据
				refreshDate();
				
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void initData() {
		// The adapter and listeners are set up before the refreshDate call at the end of this
		// method, because that task fills photo_Adapter.
		photo_Adapter=new PhotoAdapter(this, mHandler);
	    mPullRefreshGridView.setAdapter(photo_Adapter);
	    mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onHeaderRefresh() {
				refreshDate();
				
			}

			@Override
			public void onFooterRefresh() {
				getMoreDate();
				
			}
		});
	    mPullRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//跳转到专辑详情页
				Intent intent=new Intent(PersonalActivity.this,AtlasDetailActivity.class);
				// The detail screen receives the set's contentid and from=1.
				intent.putExtra("contentid", ((Atlas)photo_Adapter.getItem(position)).getContentid());
				intent.putExtra("from", 1);
				startActivity(intent);
			}
		});
		refreshDate();
	}

    private void refreshDate(){
    	 
    	 refreshInfo.refresh=true;
    	 new getMySpecialList(PersonalActivity.this, mPullRefreshGridView, refreshInfo, photo_Adapter).execute();
    	
    }
  /**
   * Clears refresh so the base task treats the call as loading more, but onAfterRefresh still
   * empties and refills the adapter with the returned list.
   */
  private void getMoreDate(){
	  refreshInfo.refresh = false;
      new getMySpecialList(PersonalActivity.this, mPullRefreshGridView, refreshInfo, photo_Adapter).execute();
  }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, reporting it as not handled, and does not call the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

		}

		return false;
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(refershReceiver);
		this.unregisterReceiver(mLoggedOutAccountReceiver);
		super.onDestroy();
	}
	private class getMySpecialList extends BaseGridAsyncTask<Atlas> {

		public getMySpecialList(Context context,
				PullToRefreshGridView listViewBase, RefreshInfo listRefresh,
				BaseListAdapter listAdapter) {
			super(context, listViewBase, listRefresh, listAdapter);
		}
		
		@Override
		protected void onAfterRefresh(List<Atlas> atlas) {
			// A null result means the request failed: the grid is emptied and hidden and the retry
			// text is shown.
			if (atlas == null) {
				Toast.makeText(PersonalActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
				photo_Adapter.clear();
				reply_click.setVisibility(View.VISIBLE);
				mPullRefreshGridView.setVisibility(View.GONE);
				reply_click.setText(R.string.atlas_reply_click);
			} else {
				photo_Adapter.clear();
				photo_Adapter.addAll(atlas);
				photo_Adapter.notifyDataSetChanged();
				reply_click.setVisibility(View.GONE);
				// The empty text and grid visibility change only when the application reports
				// isReady(); otherwise they keep their previous state.
				if(hfbbs.isReady()){
				 if(atlas.size()==0){
					 no_atlas.setVisibility(View.VISIBLE);
					 mPullRefreshGridView.setVisibility(View.GONE);
					 no_atlas.setText(R.string.presonal_no_atlas);
					
				 }else{
					 no_atlas.setVisibility(View.GONE);
					 mPullRefreshGridView.setVisibility(View.VISIBLE);
				 }
				}
			}

			super.onAfterRefresh(atlas);
		}

		@Override
		public List<Atlas> onDoInBackgroup() throws NetworkUnavailableException,
				HtppApiException, HttpParseException {
			try {
				// The page sent is listRefresh.page minus one, e.g. page 2 is sent as 1.
				// Client-protocol, JSON and IO errors are printed and return null, which
				// onAfterRefresh treats as a load error.
				return hfbbs.getApi()
						.getMySpecialList(listRefresh.page - 1, true);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
}
