/*
 * Shows one message thread: a private conversation with the user passed as the "fuser" extra or,
 * without that extra, a system message chosen by the "sysmsgid" extra. preparedCreate picks the
 * mode, wires the list, the send button and the long-press menu, then starts a GetMessageList for
 * page 0. GetMessageList, AddMessage and DeleteMsg are AsyncTasks that call the application's API
 * off the main thread, and AddMessage and DeleteMsg each end by starting a fresh GetMessageList
 * from page 0. The shared page counter and the hasFooter flag carry paging state between loads.
 * The "more" row (footerview) is shown only after a full page arrives.
 */
package com.jalrarix.bbs.ui.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.ChatAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Message;
import com.jalrarix.bbs.model.User;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.view.ListFooterView;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ChatActivity extends BaseCommonActivity {
	private RelativeLayout send_layout;
	private Button msg_button, top_back_btn;
	private ListView message_list;
	private EditText msg_text;
	private ChatAdapter listAdapter;
	private TextView top_nav_title;
	private BBSApplication hfbbs;
	private View top_nav_layout;
	/**
	 * Long-press menu labels, in the order the dialog's switch expects; only private mode adds a
	 * second label, so case 1 (delete) can only be chosen there.
	 */
	private ArrayList<String> items;
	/**
	 * Zero-based page last requested; GetMessageList.doInBackground sets it, and 0 means reload
	 * from the start.
	 */
	private int page;
	private ListFooterView footerview;
	/**
	 * Page size: a load that returns at least this many messages assumes more exist and shows the
	 * "more" row.
	 */
	private int avgpage = 20;
	/**
	 * Mirrors whether footerview is visible, so onPostExecute only toggles it when the state
	 * changes.
	 */
	private boolean hasFooter;
	/**
	 * Stays empty in system-message mode, where send_layout is hidden.
	 */
	private String fuid = "";
	private User fuser;
	private ClipboardManager clip;
	/**
	 * Id of the system message to show; read from the extras and used only when fuser is absent.
	 */
	private String sysmsgid;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.chat);
		hfbbs = (BBSApplication) getApplication();
		clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		sysmsgid = getIntent().getExtras().getString("sysmsgid");
		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_layout = findViewById(R.id.top_nav_layout);
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		send_layout = (RelativeLayout) findViewById(R.id.send_layout);
		if (getIntent().getSerializableExtra("fuser") != null) {
			fuser = (User) getIntent().getSerializableExtra("fuser");
		}
		msg_button = (Button) findViewById(R.id.msg_button);
		msg_text = (EditText) findViewById(R.id.msg_text);

		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.this.finish();
			}
		});

		msg_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		message_list = (ListView) findViewById(R.id.chat_list);
		footerview = new ListFooterView(this);
		items = new ArrayList<String>();

		// In private mode the "more" row is a header, so earlier pages load above, and stacking
		// from the bottom keeps the newest message in view; system mode puts the row below the
		// list and hides the send bar.
		if (fuser != null) {
			items.add("复制私信");
			items.add("删除私信");
			message_list.addHeaderView(footerview);
			top_nav_layout.setVisibility(View.VISIBLE);
			fuid = fuser.getUid();
			message_list.setStackFromBottom(true);
			top_nav_title.setText(fuser.getUsername());
			send_layout.setVisibility(View.VISIBLE);
		} else {
			items.add("复制公共消息");
			message_list.addFooterView(footerview);
			send_layout.setVisibility(View.GONE);
		}
		listAdapter = new ChatAdapter(this);
		message_list.setAdapter(listAdapter);
		footerview.setVisibility(View.GONE);

		// Passing true resets page to 0 for the first load.
		new GetMessageList().execute(true);

		message_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (arg1 == footerview) {// 点“更多”取下一页
					new GetMessageList().execute(false);
				}
			}
		});

		message_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				if (arg1 == footerview) {// “更多”行不是消息，没有菜单
					return false;
				}
				// Climbs to the outermost parent activity and builds the dialog on it, which
				// covers the case where this activity is embedded in another.
				Activity activity = ChatActivity.this;
				while (activity.getParent() != null) {
					activity = activity.getParent();
				}
				String[] itemsarray = new String[items.size()];
				items.toArray(itemsarray);

				new AlertDialog.Builder(activity)
						.setTitle(R.string.message_contextmenu_title)
						.setItems(itemsarray,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Message msg = null;
										switch (which) {
										case 0:

											// In private mode footerview is a header at position
											// 0, so the adapter index is the position minus one;
											// e.g. the first message has position 1 and maps to
											// getItem(0). In system mode the row comes after the
											// messages, so positions equal indexes.
											if (fuser != null) {
												msg = listAdapter
														.getItem(position - 1);
											} else {
												msg = listAdapter
														.getItem(position);
											}
											clip.setText(msg.getMessage());
											Toast.makeText(ChatActivity.this,
													"已成功复制到剪贴板", Toast.LENGTH_SHORT).show();
											break;
										case 1:
											if (fuser != null) {
												new DeleteMsg()
														.execute(listAdapter
																.getItem(position - 1));
											} else {
												new DeleteMsg()
														.execute(listAdapter
																.getItem(position));
											}
											break;
										default:
											break;
										}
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

	private void sendMessage() {
		// Empty input only shows the hint toast; no request is sent.
		if (!TextUtils.isEmpty(msg_text.getText().toString())) {
			new AddMessage().execute();
		} else {
			Toast.makeText(this, R.string.message_hint, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private class AddMessage extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog(R.string.sending);
			// Disabled until onPostExecute, so the same text cannot be sent twice while a request
			// is pending.
			msg_button.setEnabled(false);
		}

		@Override
		protected String doInBackground(Void... ps) {
			// Any exception leaves "0", which onPostExecute treats as failure; only "1" counts as
			// success.
			String msgsignal = "0";
			try {
				msgsignal = hfbbs.getApi().addMessage(hfbbs
						.getCurrentUser().getUid(), fuid, msg_text.getText()
						.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return msgsignal;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissLoadingDialog();
			if ("1".equals(result)) {
				Toast.makeText(ChatActivity.this, R.string.message_finish_text,
						Toast.LENGTH_SHORT).show();
				// No argument resets page to 0, so a full reload fetches the sent message; the
				// input is cleared only on success, so failed text stays for a retry.
				new GetMessageList().execute();
				msg_text.setText("");
			} else {
				Toast.makeText(ChatActivity.this, R.string.message_error_text,
						Toast.LENGTH_SHORT).show();
			}
			msg_button.setEnabled(true);
		}

	}

	private class DeleteMsg extends AsyncTask<Message, Void, String> {
		@Override
		protected String doInBackground(Message... param) {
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
			// null comes only from a caught ParseException or IOException; whatever the result,
			// the list is then reloaded from page 0.
			if (result == null) {
				Toast.makeText(ChatActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			} else if ("1".equals(result)) {
				Toast.makeText(ChatActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ChatActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
			}
			new GetMessageList().execute(true);
		}

	}

	private class GetMessageList extends AsyncTask<Boolean, Void, List<Message>> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected List<Message> doInBackground(Boolean... params) {
			// e.g. page 2 with false becomes 3, and true or no argument gives 0.
			page = params.length > 0 && !params[0] ? page + 1 : 0;// false 为取下一页，否则从第一页重新取
			try {
				if (fuser != null) {
					return hfbbs.getApi().getMessageList(hfbbs
							.getCurrentUser().getUid(), fuid, page, true);
				} else {
					return hfbbs.getApi().getSystemMsgInfo(
							sysmsgid, page, true);
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Any caught exception returns null, which onPostExecute reports as a load error; it
			// also hides the "more" row.
			return null;
		}

		@Override
		protected void onPostExecute(List<Message> messages) {
			dismissLoadingDialog();
			if (messages == null) {
				footerview.setVisibility(View.GONE);
				hasFooter = false;
				Toast.makeText(ChatActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// e.g. a full page of 20 shows the "more" row, while 7 messages hide it, since no
				// further page is assumed.
				if (messages.size() >= avgpage && !hasFooter) {
					footerview.setVisibility(View.VISIBLE);
					hasFooter = true;
				} else if (hasFooter && messages.size() < avgpage) {
					footerview.setVisibility(View.GONE);
					hasFooter = false;
				}
				if (page > 0) {// 下一页：私信是更早的消息，放在已有的前面；公共消息接在后面
					// Existing items go to the end in private mode but to index i in system mode;
					// with [A,B] shown and [C,D] fetched, that gives [C,D,A,B] and [A,B,C,D].
					for (int i = 0; i < listAdapter.getCount(); i++)
						messages.add(fuser != null ? messages.size() : i, listAdapter.getItem(i));
				}
				// The adapter is rebuilt from the merged list rather than added to.
				listAdapter.clear();
				listAdapter.addAll(messages);
				listAdapter.notifyDataSetChanged();
				message_list.setSelection(1);
			}
			super.onPostExecute(messages);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
