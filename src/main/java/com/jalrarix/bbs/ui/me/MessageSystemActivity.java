/*
 * Lists system message entries for the current user in a pull-to-refresh list. Pulling the header
 * reloads and pulling the footer asks for more; both set the shared refreshInfo flag and then run
 * GetSysMessageUserList. Tapping an entry opens ChatActivity with the entry's pmid as "sysmsgid"
 * and no fuser, so the chat opens in system-message mode, and the entry is marked read locally.
 * Long press offers deletion through DeleteMsg, which ends with a reload whatever the result.
 * onResume sends a user who is not logged in to login as MessageActivity does, and reloads when
 * the signed-in user changes.
 */
package com.jalrarix.bbs.ui.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.MessageUserAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.MessageUser;
import com.jalrarix.bbs.ui.login.LoginActivity;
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
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MessageSystemActivity extends BaseCommonActivity {
	private PullToRefreshListView message_user_list;
	private RefreshInfo refreshInfo;
	private BBSApplication hfbbs;
	private MessageUserAdapter listAdapter;
	private int avgpage = 20;
	/**
	 * Counts resumes; the first resume while not ready opens login, and a later one resets the
	 * count and requests tab 0.
	 */
	private int resumeCount;
	/**
	 * Only one option exists, so the dialog handler ignores which.
	 */
	private String[] items = { "删除消息" };
	/**
	 * Uid the list was last loaded for; null until the first onResume.
	 */
	private String uid;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.message);
		hfbbs = (BBSApplication) getApplication();
		refreshInfo = new RefreshInfo();
		message_user_list = (PullToRefreshListView) findViewById(R.id.message_user_list);
		listAdapter = new MessageUserAdapter(this);
		message_user_list.setAdapter(listAdapter);
		message_user_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onHeaderRefresh() {
						refreshDate();
					}

					@Override
					public void onFooterRefresh() {
						getmoreDate();
					}
				});

		message_user_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long id) {
				Intent intent = new Intent(MessageSystemActivity.this,
						ChatActivity.class);
				intent.putExtra("sysmsgid", listAdapter.getItem(position).getPmid());
				startActivity(intent);
				// The read flag is set only on the local item, and the adapter redraws it at once;
				// no request is made here.
				listAdapter.getItem(position).setMessageread(1);
				listAdapter.notifyDataSetChanged();
			}
		});
		message_user_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {

				// The dialog is built on the outermost parent activity, as in ChatActivity.
				Activity activity = MessageSystemActivity.this;
				while (activity.getParent() != null) {
					activity = activity.getParent();
				}

				new AlertDialog.Builder(activity)
						.setTitle("操作")
						.setItems(items,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										new DeleteMsg().execute(listAdapter
												.getItem(position));
									}
								}).create().show();
				return true;
			}

		});
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

	@Override
	public void onResume() {
		super.onResume();
		resumeCount++;
		if (!hfbbs.isReady()) {// 未就绪：首次进入时打开登录页，否则切回第一个标签
			if (resumeCount == 1) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				resumeCount = 0;
				Intent intent = new Intent("com.jalrarix.core.action.CHANGE_TAB");
				intent.putExtra("tab_index", 0);
				sendBroadcast(intent);
			}
		}
		// The first resume (uid null) or a different signed-in user triggers a reload; resuming as
		// the same user keeps the current list.
		if (uid == null || !hfbbs.getCurrentUser().getUid().equals(uid)) {
			refreshDate();
		}
		uid = hfbbs.getCurrentUser().getUid();
	}

	private void refreshDate() {
		// The list task reads this flag through refreshInfo; refreshDate sets it true and
		// getmoreDate sets it false before each load.
		refreshInfo.refresh = true;
		new GetSysMessageUserList(this, message_user_list, refreshInfo,
				listAdapter).execute();

	}

	private void getmoreDate() {
		refreshInfo.refresh = false;
		new GetSysMessageUserList(this, message_user_list, refreshInfo,
				listAdapter).execute();

	}

	private class GetSysMessageUserList extends
			BaseListAsyncTask<MessageUser> {
		public GetSysMessageUserList(Context _context,
				PullToRefreshListView listView, RefreshInfo listRefresh,
				BaseListAdapter listAdapter) {
			super(_context, listView, listRefresh, listAdapter);
		}

		@Override
		public List<MessageUser> onDoInBackgroup()
				throws NetworkUnavailableException, HtppApiException,
				HttpParseException {
			try {
				return hfbbs.getApi().getUserListBySysMsg(hfbbs
						.getCurrentUser().getUid(), listRefresh.page - 1);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Caught errors return null, which onAfterRefresh shows as a load error.
			return null;
		}

		@Override
		protected void onAfterRefresh(List<MessageUser> users) {
			if (users == null) {
				Toast.makeText(MessageSystemActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// On success the adapter content is replaced by exactly the returned list before
				// the base class finishes.
				listAdapter.clear();
				listAdapter.addAll(users);
				listAdapter.notifyDataSetChanged();
			}
			super.onAfterRefresh(users);
		}
	}

	private class DeleteMsg extends AsyncTask<MessageUser, Void, String> {
		@Override
		protected String doInBackground(MessageUser... param) {
			try {
				return hfbbs.getApi().deleteMsgById(hfbbs
						.getCurrentUser().getUid(), param[0].getPmid());

			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(MessageSystemActivity.this, R.string.neterror, Toast.LENGTH_SHORT)
						.show();
			} else if ("1".equals(result)) {
				Toast.makeText(MessageSystemActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MessageSystemActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
			}
			// Reloads whatever the outcome, including a network error.
			refreshDate();
		}

	}
}
