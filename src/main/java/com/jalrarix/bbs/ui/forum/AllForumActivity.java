/*
 * Shows all forums as expandable groups, each holding its sub-forums. GetForum loads the group
 * list into the shared list and then starts GetSubForum for group 0. GetSubForum fills one group's
 * children, and a group click also starts it when that group has none yet. A pull refresh, a login
 * broadcast and a favourite-refresh broadcast each rerun GetForum.
 */
package com.jalrarix.bbs.ui.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.AllForumAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.model.Group;
import com.jalrarix.bbs.util.TimeUtil;
import com.jalrarix.bbs.view.ExpandablePullToRefreshListView;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class AllForumActivity extends BaseCommonActivity {

	private ExpandablePullToRefreshListView listView;
	private AllForumAdapter listAdapter;
	/**
	 * Model behind the adapter. It is touched only from listeners, onPostExecute and GetSubForum's
	 * field initializer, and all of these run on the main thread.
	 */
	private List<Group<Forum>> list;
	private BBSApplication hfbbs;

	private BroadcastReceiver mLoggedInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads with true, the same argument every call site here passes to GetForum.
			new GetForum().execute(true);
		}
	};

	private BroadcastReceiver cancleFavOperateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new GetForum().execute(true);
		}
	};

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.allforum);
		hfbbs = (BBSApplication) getApplication();

		// Both registrations are paired with the unregisterReceiver calls in onDestroy.
		registerReceiver(mLoggedInReceiver, new IntentFilter(
				"com.jalrarix.core.action.LOGGED_IN"));
		registerReceiver(cancleFavOperateReceiver, new IntentFilter(
				"com.jalrarix.bbs.intent.action.ALL_FORUM_FAVED_REFRESH"));

		list = new ArrayList<Group<Forum>>();
		listView = (ExpandablePullToRefreshListView) findViewById(R.id.allforum_list);
		listAdapter = new AllForumAdapter(this, list);
		listView.setAdapter(listAdapter);
		listView.setOnRefreshListener(new ExpandablePullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Starts the reload and then collapses every group. The count is the group count
				// from before the new data arrives.
				new GetForum().execute(true);
				int count = listAdapter.getGroupCount();
				for (int i = 0; i < count; i++) {
					listView.collapseGroup(i);
				}
			}
		});

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Fetches only when the group has no children yet, so a loaded group is not
				// requested again. Returning false keeps the default expand handling.
				if (list.get(groupPosition).getList().size() == 0)
					new GetSubForum().execute(groupPosition);
				return false;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(AllForumActivity.this,
						ThreadsActivity.class);
				// Passes the child Forum from the live list as the "forum" extra for
				// ThreadsActivity.
				intent.putExtra("forum", list.get(groupPosition)
						.getList().get(childPosition));
				startActivity(intent);

				return false;
			}
		});
		listView.prepareForRefresh();
		new GetForum().execute(true);

	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedInReceiver);
		unregisterReceiver(cancleFavOperateReceiver);
	}

	private class GetForum extends AsyncTask<Boolean, Void, List<Group<Forum>>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<Group<Forum>> doInBackground(Boolean... params) {
			try {
				// params[0] is the flag given to execute, which is true at every call site.
				return hfbbs.getApi().getAllForum(params[0]);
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
		protected void onPostExecute(List<Group<Forum>> result) {
			if (result == null) {
				Toast.makeText(AllForumActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// The list is cleared and refilled in place, so the object handed to
				// AllForumAdapter at construction stays the same one.
				list.clear();
				list.addAll(result);
				listAdapter.notifyDataSetChanged();
				// Preloads the first group's sub-forums. An empty result skips this step.
				if (result.size() > 0) {
					new GetSubForum().execute(0);
				}

			}
			// Ends the pull refresh with the current time whether or not loading worked.
			listView.onRefreshComplete(TimeUtil.toDateAndTime(new Date()
					.getTime()));
			super.onPostExecute(result);
		}
	}

	private class GetSubForum extends AsyncTask<Integer, Void, List<Forum>> {
		private int pos;
		private List<Group<Forum>> groups = new ArrayList<Group<Forum>>(list);// 在主线程上取分组，后台只读这份

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<Forum> doInBackground(Integer... pos) {
			// pos is kept in a field because onPostExecute, which runs after doInBackground, needs
			// it to know which group to update.
			this.pos = pos[0];
			hfbbs.getApi().getonline(groups.get(this.pos).getObject().getFid());
			try {
				// Fetches page 0 of the sub-forums for the group's fid.
				return hfbbs.getApi().getForum(0,
						groups.get(pos[0]).getObject().getFid());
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
		protected void onPostExecute(List<Forum> result) {
			if (result == null) {
				// On failure the group at pos is collapsed, since the click that started this task
				// may have expanded it.
				listView.collapseGroup(pos);
				Toast.makeText(AllForumActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// Puts the fetched children into list at pos and then notifies the adapter.
				list.get(pos).getList().clear();
				list.get(pos).setList(result);
				listAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

}
