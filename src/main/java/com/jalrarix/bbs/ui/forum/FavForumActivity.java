/*
 * Lists the current user's favourite forums in a pull-to-refresh list. preparedCreate only sets
 * the layout and registers a receiver for favourite-refresh broadcasts. initData builds the list,
 * adapter and listeners and loads the first page. Header and footer pulls go through refreshDate
 * and getmoreDate, which set the refresh flag and start a GetForum task that fetches the
 * favourites into listAdapter. Tapping a row opens ThreadsActivity with that forum.
 */
package com.jalrarix.bbs.ui.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.ForumAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.task.BaseListAsyncTask;
import com.jalrarix.core.util.RefreshInfo;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshBase;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshListView;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class FavForumActivity extends BaseCommonActivity {

	private RefreshInfo refreshinfo;
	private int avgpage =20;
	private BBSApplication hfbbs;
	private PullToRefreshListView focuslist;
	private ForumAdapter listAdapter;
	

	/**
	 * Reloads on each favourite-refresh broadcast. The null check skips the reload while focuslist
	 * is still unset, that is, before initData has built the list.
	 */
	private BroadcastReceiver afterFavOperateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			 if(focuslist!=null){
			 	refreshDate();
			 }
		}
	};
	

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.focus);
		hfbbs = (BBSApplication) getApplication();
		// Unregistered in onDestroy.
		registerReceiver(afterFavOperateReceiver, new IntentFilter("com.jalrarix.bbs.intent.action.FAVED_REFRESH"));
	}

	@Override
	protected void initView() {
	
	}
	
	@Override
	protected void initData() {
		// Created here rather than in preparedCreate, so refreshDate must not run before initData.
		// The receiver's null check guards that case.
		refreshinfo= new RefreshInfo();
		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		listAdapter = new ForumAdapter(this);
		focuslist.setAdapter(listAdapter);
		focuslist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onHeaderRefresh() {
				refreshDate();
			}
			@Override
			public void onFooterRefresh() {
				getmoreDate();
			}
		});
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent=new Intent(FavForumActivity.this,ThreadsActivity.class);
				// The item is cast to Serializable so it can go in the Intent under the key
				// "forum".
				intent.putExtra("forum", (Serializable)listAdapter.getItem(position));
				startActivity(intent);
			}
		});
		refreshDate();

	}
	
	private void refreshDate() {
		// The flag is set before execute because every task shares this RefreshInfo.
		refreshinfo.refresh =true;
		new GetForum(this,focuslist,refreshinfo,listAdapter).execute();
	}

	private void getmoreDate() {
		refreshinfo.refresh =false;
		new GetForum(this,focuslist,refreshinfo,listAdapter).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(afterFavOperateReceiver);
	}

	/**
	 * Returns false for every key and never calls super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

		}
		return false;
	}
	private class GetForum extends BaseListAsyncTask<Forum>{	

		
		public GetForum(Context context, PullToRefreshListView listView,
				RefreshInfo listRefresh, BaseListAdapter listAdapter) {
			super(context, listView, listRefresh, listAdapter);
		}

		@Override
		protected void onAfterRefresh(List<Forum> result) {
			// Null means the request failed, and the adapter rows are left as they were.
			if (result == null) {
				Toast.makeText(FavForumActivity.this, R.string.load_error, Toast.LENGTH_SHORT)
						.show();
			} else {
			    // An empty result shows a notice that the user has no favourite forums, and the
			    // list is still cleared below.
			    if(result.size()==0){
			    	Toast.makeText(FavForumActivity.this, "您还没有收藏的版块", Toast.LENGTH_SHORT)
					.show();			    
			    }
			    listAdapter.clear();
			    listAdapter.addAll(result);
			
				listAdapter.notifyDataSetChanged();
			}
			super.onAfterRefresh(result);
		}

		@Override
		public List<Forum> onDoInBackgroup() throws NetworkUnavailableException,
				HtppApiException, HttpParseException {
			try {
				// Needs a current user, because its uid is read with no null check. Sends page -
				// 1, so a page of 1 requests index 0.
				return hfbbs.getApi().getUserFavForum(hfbbs.getCurrentUser().getUid(), this.listRefresh.page-1);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Any protocol, JSON or IO error is printed and reported to onAfterRefresh as null.
			return null;
		}
	}
	
	

	
}
