/*
 * Lists the current user's favourite forums in a pull-to-refresh list and opens a forum's thread
 * list when a row is tapped. GetForum fetches a page for the signed-in user's uid and replaces the
 * adapter contents with it. Header and footer pulls share one RefreshInfo and differ only in its
 * refresh flag. A load starts at the end of preparedCreate and again on every onResume.
 */
package com.jalrarix.bbs.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.ForumAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.ui.forum.ThreadsActivity;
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

public class MyFavForum extends BaseCommonActivity {
	private PullToRefreshListView focuslist;
	private RefreshInfo refreshInfo;
	private int avgpage=20;
	private BBSApplication hfbbs;
	private ForumAdapter listAdapter;
	private TextView title;
	private Button top_back_btn;

	
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.mythread);
		hfbbs=(BBSApplication)getApplication();
		title=(TextView)findViewById(R.id.top_nav_title);
		title.setText("我的收藏版");
		top_back_btn=(Button)findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		// Shows the top bar's back button and makes it close this screen.
		top_back_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    focuslist=(PullToRefreshListView)findViewById(R.id.focus_list);
	    refreshInfo=new RefreshInfo();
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
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			       Intent intent=new Intent(MyFavForum.this,ThreadsActivity.class);
			       // The whole forum row is passed as a Serializable extra under the key forum, so
			       // adapter items must implement Serializable or this cast throws.
			       intent.putExtra("forum", (Serializable) listAdapter.getItem(position));
			       startActivity(intent);
		}
	});
		// Starts the first load only after the adapter and listeners are attached.
		refreshDate();
	}

	protected void initView() {

	}

	protected void initData() {
	}


	private void refreshDate() {
		// true marks a header refresh; getmoreDate sets it false on the same shared RefreshInfo.
		refreshInfo.refresh = true;
	    new GetForum(this,focuslist, refreshInfo,listAdapter).execute();
	}

	private void getmoreDate() {
		refreshInfo.refresh = false;
		new GetForum(this,focuslist, refreshInfo, listAdapter).execute();
	}

	private class GetForum extends BaseListAsyncTask<Forum> {

		public GetForum(Context context, PullToRefreshListView listView,
				RefreshInfo listRefresh, BaseListAdapter adapter) {
			super(context, listView, listRefresh, adapter);
		}

		@Override
		protected void onAfterRefresh(List<Forum> list) {
			// Null signals a failed fetch, so the existing rows stay and a load-error toast is
			// shown. Otherwise the fetched list replaces the adapter contents. The base class runs
			// in both cases.
			if (list == null) {
				Toast.makeText(MyFavForum.this, R.string.load_error,Toast.LENGTH_SHORT).show();
			} else {
				listAdapter.clear();
				listAdapter.addAll(list);
				listAdapter.notifyDataSetChanged();
			}
			super.onAfterRefresh(list);
		}

		@Override
		public List<Forum> onDoInBackgroup()
				throws NetworkUnavailableException, HtppApiException,HttpParseException {
			try {
				// The page index sent is page minus one, so page 2 requests index 1.
				return hfbbs.getApi().getUserFavForum(hfbbs.getCurrentUser().getUid(), listRefresh.page-1);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Client protocol, JSON and I/O errors are logged and mapped to null, which
			// onAfterRefresh reports as a load error.
			return null;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	   // Starts a header refresh on every resume, in addition to the one started in
	   // preparedCreate.
	   refreshDate();
	}
}
