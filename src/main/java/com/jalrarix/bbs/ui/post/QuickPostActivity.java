/*
 * Lists forums to post in as expandable groups. The recommended group is created in
 * preparedCreate, and a favourites group is added in onResume once. GetSubForum loads one group's
 * children by index, choosing the API by the group's name, then expands or collapses the group and
 * replaces its children. Tapping a child opens WriteActivity for that forum, and pull-to-refresh
 * clears and reloads every group.
 */
package com.jalrarix.bbs.ui.post;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.QuickPostAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.model.Group;
import com.jalrarix.bbs.ui.login.LoginActivity;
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

public class QuickPostActivity extends BaseCommonActivity{
	private BBSApplication hfbbs;
	private List<Group<Forum>> list;
	private ExpandablePullToRefreshListView listView;
	private Button top_back_btn;
	private QuickPostAdapter listAdapter;
	private boolean refresh;
	/**
	 * Counts onResume calls so the login screen is pushed only on the first one.
	 */
	private int resumeCount = 0;
	
	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.quickpost);
		hfbbs = (BBSApplication) getApplication();
		((TextView) findViewById(R.id.top_nav_title)).setText("快速发帖");

		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list = new ArrayList<Group<Forum>>();
		list.add(new Group<Forum>(new Forum("推荐版块")));
		listView = (ExpandablePullToRefreshListView) findViewById(R.id.allforum_list);
		listAdapter = new QuickPostAdapter(this, list);

		listView.setAdapter(listAdapter);
		// At this point only the recommended group exists, and it is empty, so it is loaded at
		// once.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getList().size() == 0) {
				refresh = false;
				new GetSubForum().execute(i);
			}
		}
		listView.setOnRefreshListener(new ExpandablePullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Clears each group and redraws before reloading, so stale children vanish while
				// requests run.
				for (int i = 0; i < list.size(); i++) {
					refresh = true;
					list.get(i).getList().clear();
					listAdapter.notifyDataSetChanged();
					new GetSubForum().execute(i);
				}
			}
		});

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// An empty group reloads when tapped, e.g. the favourites group after it is added.
				// Returning false lets the list expand or collapse it as usual.
				if (list.get(groupPosition).getList().size() == 0) {
					refresh = false;
					new GetSubForum().execute(groupPosition);
				}
				return false;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(QuickPostActivity.this,
						WriteActivity.class);
				intent.putExtra("forum", list.get(groupPosition)
						.getList().get(childPosition));
				startActivity(intent);
				return false;
			}
		});
		

	}

	@Override
	protected void initView() {
		

	}

	@Override
	protected void initData() {

	}

	private class GetSubForum extends AsyncTask<Integer, Void, List<Forum>> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it, so
		 * the result goes back to the group that asked for it.
		 */
		private int pos;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<Forum> doInBackground(Integer... pos) {
			this.pos = pos[0];
			try {
				// The recommended group, found by the name given in preparedCreate, loads
				// recommended forums. Any other group loads the current user's favourite forums.
				if ("推荐版块".equals(list.get(pos[0]).getObject().getName())) {
					return hfbbs.getApi().getForumByType("recom",
							0);
				} else {
					return hfbbs.getApi().getUserFavForum(hfbbs
							.getCurrentUser().getUid(), 0);
				}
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
		protected void onPostExecute(List<Forum> list) {
			// On failure the group collapses and a toast is shown; the refresh header still gets
			// its completion time below.
			if (list == null) {
				listView.collapseGroup(pos);
				Toast.makeText(QuickPostActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {

				if (list.size() != 0) {
					listView.expandGroup(pos);
				} else {
					listView.collapseGroup(pos);
				}
				// Replaces the group's children with the new list; an empty list leaves the group
				// collapsed.
				QuickPostActivity.this.list.get(pos).getList().clear();
				QuickPostActivity.this.list.get(pos).setList(list);
				listAdapter.notifyDataSetChanged();
			}

			// Stamps the pull-to-refresh header with the current time after every load, including
			// ones not started by a pull.
			listView.onRefreshComplete(TimeUtil.toDateAndTime(new Date()
					.getTime()));
			super.onPostExecute(list);
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		resumeCount++;
		// Not ready on the first resume: login opens and the favourites group waits for a later
		// resume. Otherwise the favourites group is added once, because the list holds two groups
		// afterwards, and the adapter is rebuilt so the list sees it.
		if (!hfbbs.isReady()&&resumeCount==1) {
			Intent intent=new Intent(QuickPostActivity.this,
					LoginActivity.class);
			startActivity(intent);
		} else if (list.size() < 2) {
			list.add(new Group<Forum>(new Forum("我的收藏")));
			listAdapter = new QuickPostAdapter(this, list);
			listView.setAdapter(listAdapter);
		}
	}
}
