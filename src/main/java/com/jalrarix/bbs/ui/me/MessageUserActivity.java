/*
 * Shows the signed-in user's message conversations in a pull-to-refresh list, opens a chat on tap
 * and offers deletion on long press. Header and footer pulls both run GetMessageUserList with the
 * same RefreshInfo and differ only in its refresh flag. onResume checks login state first, then
 * reloads only when the current user's uid differs from the one last seen. A finished DeleteMsg
 * always triggers a reload.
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

public class MessageUserActivity extends BaseCommonActivity {
	private BBSApplication hfbbs;
	private PullToRefreshListView message_user_list;
	private RefreshInfo refreshInfo;
	/**
	 * Uid whose messages were last loaded. It is null until the first onResume, which compares
	 * against it to decide whether to reload.
	 */
	private String uid;
	private int avgpage=20;
	private MessageUserAdapter listAdapter; 
	/**
	 * Options for the long-press dialog. There is only one entry, so the click handler ignores
	 * which item was chosen and always deletes.
	 */
	private String[] items = {"删除消息"};
	/**
	 * Incremented on every resume and reset to 0 only on the not-ready branch that switches tabs.
	 */
	private int resumeCount;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.message);
		hfbbs=(BBSApplication)getApplication();
		refreshInfo = new RefreshInfo();
		message_user_list=(PullToRefreshListView)findViewById(R.id.message_user_list);
		listAdapter = new MessageUserAdapter(this);
		message_user_list.setAdapter(listAdapter);
		message_user_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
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
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				Intent intent=new Intent(MessageUserActivity.this,ChatActivity.class);
				// Passes the conversation partner's user object to ChatActivity under the key
				// fuser.
				intent.putExtra("fuser", ((MessageUser) listAdapter.getItem(position)).getUser());
				startActivity(intent);
				((MessageUser) listAdapter.getItem(position)).setMessageread(1);
				listAdapter.notifyDataSetChanged();
			}
		});
		message_user_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
				// Walks up to the outermost parent activity, as this screen can be hosted inside
				// another activity, and builds the dialog on that one.
				Activity owner = MessageUserActivity.this;
				while(owner.getParent() != null){
					owner = owner.getParent();
				}
				AlertDialog dialog = new AlertDialog.Builder(owner).setTitle("操作").setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The final position is captured, and the row is looked up in the adapter
						// only when the option is picked.
						new DeleteMsg().execute((MessageUser) listAdapter.getItem(position));
					}
				}).create();
				dialog.show();
				// Returning true consumes the long press, so the ordinary item click does not also
				// fire.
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

	private class GetMessageUserList extends BaseListAsyncTask<MessageUser> {

		public GetMessageUserList(Context context,
				PullToRefreshListView listView, RefreshInfo listRefresh,
				BaseListAdapter adapter) {
			super(context, listView, listRefresh, adapter);
		}

		@Override
		protected void onAfterRefresh(List<MessageUser> list) {
			// A null list means the fetch failed, since caught exceptions below return null. The
			// existing rows are kept and a load-error toast is shown.
			if (list == null) {
				Toast.makeText(MessageUserActivity.this, R.string.load_error,Toast.LENGTH_SHORT).show();
			} else {
				// On success the returned list replaces the adapter contents rather than being
				// appended to them.
				listAdapter.clear();
				listAdapter.addAll(list);
				listAdapter.notifyDataSetChanged();
			}
			// The base class runs in both branches, after the adapter has been updated.
			super.onAfterRefresh(list);
		}

		@Override
		public List<MessageUser> onDoInBackgroup()
				throws NetworkUnavailableException, HtppApiException,HttpParseException {
			try {
				// The API receives page minus one, so with listRefresh.page at 1 it requests index
				// 0.
				return hfbbs.getApi().getMyMsgList(hfbbs.getCurrentUser().getUid(),listRefresh.page-1);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Client protocol, JSON and I/O failures are logged and turned into null, which
			// onAfterRefresh reports as a load error. The declared network, API and parse
			// exceptions propagate to the base task instead.
			return null;
		}

	}

	private void refreshDate() {
		// The refresh flag is true for a header refresh and false for a footer load; getmoreDate
		// reuses the same RefreshInfo instance.
		refreshInfo.refresh = true;
		new GetMessageUserList(this,message_user_list, refreshInfo,listAdapter).execute();
	}

	private void getmoreDate() {
		refreshInfo.refresh = false;
		new GetMessageUserList(this,message_user_list, refreshInfo, listAdapter).execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeCount++;
		if(!hfbbs.isReady()) {
			if(resumeCount==1){// first resume without login: open the login screen, otherwise switch back to the first tab
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}else{
		    	// Resetting makes the following resume count as the first again. Resume 1 while
		    	// not ready opens login; resume 2, still not ready, broadcasts tab 0 and resets;
		    	// resume 3 opens login again.
		    	resumeCount=0;
				Intent intent = new Intent("com.jalrarix.core.action.CHANGE_TAB");
				intent.putExtra("tab_index", 0);
				sendBroadcast(intent);
		    }
		 }
		// Reloads on the first resume or when a different user is signed in. Returning with the
		// same uid, for example from ChatActivity, keeps the current list.
		if(uid==null||!hfbbs.getCurrentUser().getUid().equals(uid)){
		    refreshDate();
		}
		// Stored after the check, so the next comparison uses the uid from this resume.
		uid=hfbbs.getCurrentUser().getUid();
	}
	
	/**
	 * Asks the server to delete messages between the current user and the row's user, identified
	 * by that user's uid, and returns the server's reply string.
	 */
	private class DeleteMsg extends AsyncTask<MessageUser, Void, String> {
		
		@Override
		protected String doInBackground(MessageUser... params) {
			try {
				return hfbbs.getApi().deleteUserMsg(hfbbs.getCurrentUser().getUid(), params[0].getUser().getUid());
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// null comes from a caught parse or I/O error. Success is exactly the string 1; any
			// other reply counts as failure.
			if (result == null) {
				Toast.makeText(MessageUserActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			} else if("1".equals(result)){
				Toast.makeText(MessageUserActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MessageUserActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
			}
			// Reloads whatever the outcome, so the list matches the server.
			refreshDate();
		}
	}
}
