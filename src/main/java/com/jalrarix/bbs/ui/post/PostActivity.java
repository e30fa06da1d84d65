/*
 * Shows one forum thread's posts a page at a time in a list, with a header holding the subject and
 * forum name. Every load goes through GetPostList, which reads the shared page and uid fields,
 * fetches through the application's API, then refreshes the adapter, the favourite button,
 * max_page and the paging buttons. The paging buttons and the page-jump popup change page first
 * and then start a new load. After a successful reply, ReplySkip works out the page and row of the
 * newest post before reloading. FavTask toggles the favourite flag kept on the thread, and a
 * logout broadcast closes the screen.
 */
package com.jalrarix.bbs.ui.post;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.app.analyse.data.AnalyseMetaData;
import com.jalrarix.bbs.adapter.PostAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.model.Posts;
import com.jalrarix.bbs.ui.MainActivity;
import com.jalrarix.bbs.ui.SplashActivity;
import com.jalrarix.bbs.ui.forum.ThreadsActivity;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.core.util.ActivityUtil;
import com.jalrarix.core.view.LoadingDialog;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class PostActivity extends ListActivity {

	/**
	 * Request code for the reply editor; onActivityResult matches it to decide whether to jump to
	 * the new reply.
	 */
	public static final int REPLYOK = 1;

	private BBSApplication hfbbs;

	/**
	 * Page numbers start at 1 here; GetPostList sends page - 1 to the API.
	 */
	private int page = 1;

	/**
	 * Ceiling of replies divided by posts per page, e.g. 45 replies at 20 per page gives 2.25, so
	 * 3. It stays 0 until a count is known.
	 */
	private int max_page;

	private PostAdapter listAdapter;

	private LayoutInflater mInflater;

	private View postsTitleLayout;

	private AsyncTask<Boolean, Void, Posts> task;

	private View top_nav_layout;

	private Button top_back_btn;

	private TextView top_nav_title;

	private Button top_do_btn;

	private Button button_forward;// 上一页

	private Button button_next;// 下一页

	private Button button_fave;// 收藏

	private Button goto_page;// 跳转页

	private Button button_share;

	private Button button_img;

	private RelativeLayout post_layout;

	private PopupWindow pageToolPopupWindow;

	private View pageToolView;

	private Button page_goto;

	private TextView current_page;

	private EditText page_text;

	private SeekBar seek;

	private LoadingDialog loadingDialog;

	/**
	 * Passed with every page request; setUid also resets page to 1.
	 */
	private String uid = "";

	private Forum forum;

	private TextView post_thread_title;
	private TextView posts_forum;
	
	AnalyseMetaData analyseMetadata;

	private com.jalrarix.bbs.model.Thread thread;

	/**
	 * List row selected after every load. Only ReplySkip changes it, so each later load selects
	 * the same row again.
	 */
	private int position = 0;

	private int replyCount = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post);
		hfbbs = ((BBSApplication) getApplication());
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.jalrarix.core.action.LOGGED_OUT"));
		hfbbs = (BBSApplication) getApplication();
		// The caller must put a thread extra in the intent; it is read here without a null check
		// and used by every request and header.
		thread = (com.jalrarix.bbs.model.Thread) getIntent().getSerializableExtra("thread");
		// The reply count is a string, parsed as a double so the division keeps its fraction
		// before rounding up.
		if(thread.getReplies()!=null){
			max_page = (int) Math.ceil(Double.parseDouble(thread.getReplies())
					/ hfbbs.getPostShowNum());
		}

		post_layout = (RelativeLayout) findViewById(R.id.post_layout);

		top_nav_layout = findViewById(R.id.top_nav_layout);

		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		// The left nav button becomes a refresh button that reloads the current page.
		top_back_btn.setBackgroundResource(R.drawable.refresh_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setText("");
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPostListData();
			}
		});

		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText(R.string.post_title);

		top_do_btn = (Button) findViewById(R.id.top_do_btn);
		top_do_btn.setVisibility(View.VISIBLE);
		top_do_btn.setBackgroundResource(R.drawable.button_reply);
		top_do_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A user with group id 8 whose ismobile flag is not 1 gets a toast instead of the
				// editor.
				if (hfbbs.getCurrentUser().getGroupid() == 8
						&& hfbbs.getCurrentUser().getIsmobile() != 1) {
					Toast.makeText(PostActivity.this, R.string.user_inactive_text,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(PostActivity.this,
							WriteActivity.class);
					intent.putExtra("from_type", "post_reply");
					intent.putExtra("thread", thread);
					// Started for a result so onActivityResult can run ReplySkip when the reply
					// succeeds.
					startActivityForResult(intent, REPLYOK);
				}
			}
		});
		mInflater = LayoutInflater.from(this);
		postsTitleLayout = mInflater.inflate(R.layout.post_title, null);
		post_thread_title = (TextView) postsTitleLayout
				.findViewById(R.id.post_thread_title);
		posts_forum = (TextView) postsTitleLayout
				.findViewById(R.id.posts_forum);
		// With a tag, the tag is shown in coloured brackets before the subject, and both are
		// rendered as HTML.
		if( TextUtils.isEmpty((thread.getTag()))){
			post_thread_title.setText(Html.fromHtml(thread.getSubject()));}
		else{
			post_thread_title.setText(Html.fromHtml("<font color=\"#046fb9\">["+thread.getTag()+"]</font>"+thread.getSubject()));}
		loadingDialog = new LoadingDialog(this, R.style.dialog,
				R.string.loading);

		button_forward = (Button) findViewById(R.id.button_forward);
		button_next = (Button) findViewById(R.id.button_next);
		button_fave = (Button) findViewById(R.id.button_fave);
		goto_page = (Button) findViewById(R.id.button_goto_page);
		button_img = (Button) findViewById(R.id.button_img);
		button_forward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// page changes before the load because GetPostList reads the field rather than
				// taking the page as an argument.
				if (page > 1) {
					page--;
					getPostListData();
				} else {
					Toast.makeText(PostActivity.this, R.string.post_page_noforward,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		button_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Bounded by max_page; while max_page is 0, this branch never runs.
				if (page < max_page) {
					page++;
					getPostListData();
				} else {
					Toast.makeText(PostActivity.this, R.string.post_page_nonext,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		button_fave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Favouriting needs a ready session; otherwise the login screen opens instead.
				if (hfbbs.isReady()) {
					new FavTask().execute();
				} else {
					Intent intent = new Intent(PostActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		button_img.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(PostActivity.this,
						BigImgActivity.class);
				intent.putExtra("thread", thread);
				startActivity(intent);
			}
		});
		button_share = (Button) findViewById(R.id.button_share);
		button_share.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(PostActivity.this,
						WeiboShareEditActivity.class);
				intent.putExtra("thread", thread);
				startActivity(intent);
			}
		});
		pageToolView = super.getLayoutInflater().inflate(R.layout.pagego, null);
		pageToolPopupWindow = new PopupWindow(pageToolView,
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pageToolPopupWindow.setFocusable(true);
		pageToolPopupWindow.setTouchable(true);
		pageToolPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		current_page = (TextView) pageToolView.findViewById(R.id.current_page);
		page_text = (EditText) pageToolView.findViewById(R.id.page_text);
		page_goto = (Button) pageToolView.findViewById(R.id.page_goto);
		seek = (SeekBar) pageToolView.findViewById(R.id.seek);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 0 is shown as page 1, since page numbers start at 1; the goto button
				// sets the bar's maximum to max_page.
				progress = progress == 0 ? 1 : progress;
				page_text.setText(String.valueOf(progress));
				page_text.setSelection(page_text.getText().length());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		page_goto.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				int temp;
				try {
					// Non-numeric input returns silently and leaves the popup open.
					temp = Integer.parseInt(page_text.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				// Only a page between 1 and max_page is accepted, and only then is the popup
				// dismissed.
				if (temp > max_page) {
					Toast.makeText(PostActivity.this, R.string.post_page_end,
							Toast.LENGTH_SHORT).show();
				} else if (temp < 1) {
					Toast.makeText(PostActivity.this, R.string.post_page_first,
							Toast.LENGTH_SHORT).show();
				} else {
					page = temp;
					getPostListData();
					pageToolPopupWindow.dismiss();
				}
			}
		});
		goto_page.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Shows the position as current over total, e.g. page 3 of 7 gives "3/7页", and
				// syncs the text field and seek bar to it.
				current_page.setText(new StringBuilder().append(page)
						.append("/").append(max_page).append("页").toString());
				page_text.setText(String.valueOf(page));
				page_text.setSelection(page_text.getText().length());
				seek.setMax(max_page);
				seek.setProgress(page);
				pageToolPopupWindow.showAsDropDown(top_nav_layout);
				pageToolPopupWindow.update();
			}
		});
		// ListView needs header views added before the adapter is set; the header takes row 0, so
		// posts start at row 1.
		getListView().addHeaderView(postsTitleLayout);
		listAdapter = new PostAdapter(this,thread);
		setListAdapter(listAdapter);
		// Paints the favourite button from the flag the thread arrived with, before any server
		// data.
		ensurefav();
		// onResume runs right after onCreate and starts its own load with false, so a first open
		// starts two loads.
		task = new GetPostList();
		task.execute(true);
		
	}
	
	// 回复成功后跳转到最新回复所在页
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK for the reply request starts ReplySkip; every other result is ignored.
		switch (requestCode) {

		case REPLYOK:
			switch (resultCode) {
			case Activity.RESULT_OK: {
				new ReplySkip().execute();
			}
				break;
			}
			break;
		}
	}

	/**
	 * At page 1 back is disabled, and at max_page next is disabled. With max_page 0, page 1 leaves
	 * next enabled, but its click handler still refuses.
	 */
	private void initPageButtonState() {
		if (page == 1) {
			button_forward.setEnabled(false);
		} else {
			button_forward.setEnabled(true);
		}
		if (page == max_page) {
			button_next.setEnabled(false);
		} else {
			button_next.setEnabled(true);
		}
	}

	/**
	 * An AsyncTask can run only once, so each load creates a new one; task keeps the latest so the
	 * back key can cancel it.
	 */
	public void getPostListData() {
		task = new GetPostList();
		task.execute(true);
	}

	/**
	 * Changing uid restarts at page 1; it takes effect on the next load.
	 */
	public void setUid(String uid) {
		this.uid = uid;
		this.page = 1;
	}

	public String getUid() {
		return uid;
	}

	public void ensurefav() {
		if (thread.getIsfav() == 1) {
			button_fave.setBackgroundResource(R.drawable.button_faved);
		} else {
			button_fave.setBackgroundResource(R.drawable.button_fav);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}

	/**
	 * Any logout broadcast closes this screen. It is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press while loading dismisses the dialog and cancels only the latest
		// task; otherwise it closes the screen. The method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				task.cancel(true);
			} else {
				finish();
			}
		}
		return false;
	}
	
	
	/**
	 * Reloads the current page each time the screen returns to the foreground, passing false where
	 * onCreate and the buttons pass true.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		task = new GetPostList();
		task.execute(false);
	}

	private class GetPostList extends AsyncTask<Boolean, Void, Posts> {
		@Override
		protected void onPreExecute() {
			try {
				loadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Posts doInBackground(Boolean... params) {
			try {
				// A ParseException, JSONException or IOException falls through to the null return,
				// which onPostExecute shows as a load error.
				return hfbbs.getApi().getPostList(thread.getTid(),
						uid, thread.getFid(), page - 1,params[0]);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Posts posts) {
			try {
				loadingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (posts == null) {
				Toast.makeText(PostActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// The server response overwrites the thread's favourite flag and reply total, and
				// max_page is recomputed from that total.
				thread.setIsfav(posts.getIsfav());
				ensurefav();
				thread.setReplies(String.valueOf(posts.getTotal()));
				max_page = (int) Math.ceil(Double.parseDouble(thread
						.getReplies())
						/ hfbbs.getPostShowNum());
				listAdapter.clear();
				listAdapter.addAll(posts.getPosts());
				listAdapter.notifyDataSetChanged();
				// A page with no posts is taken to mean the thread is gone: a toast is shown and
				// the screen closes.
				if(posts.getPosts().size() == 0){
					Toast.makeText(PostActivity.this, "该贴已经被删除或不存在", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			// Runs for both outcomes; with a null result the call throws, and the catch lets the
			// method go on to the paging update.
			try {
				if (posts.getForum() != null) {
					forum = posts.getForum();
					posts_forum.setText("["+forum.getName()+"]");
					posts_forum.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(PostActivity.this,ThreadsActivity.class);
							intent.putExtra("forum", forum);
							startActivity(intent);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			initPageButtonState();

			getListView().setSelection(position);
		}
	}

	/**
	 * Asks for the thread's post total after a reply, then points page and position at the newest
	 * post.
	 */
	private class ReplySkip extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				return hfbbs.getApi().getPostTotal(thread.getTid());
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

				Toast.makeText(PostActivity.this, R.string.neterror,
						Toast.LENGTH_SHORT).show();
				Toast.makeText(PostActivity.this, "回复跳转失败",
						Toast.LENGTH_SHORT).show();
			} else if ("0".equals(result)) {
				getPostListData();
			} else {
				Toast.makeText(PostActivity.this, "回复跳转到", Toast.LENGTH_SHORT).show();
				replyCount = Integer.parseInt(result);
				int storeyCount = replyCount + 1;
				// storeyCount counts the first post plus replies. With 20 per page, a result of 39
				// gives 40, which fills page 2 exactly, so page 2, row 20. A result of 40 gives
				// 41, so page 3, row 1. Because of the header, that row number is the row of the
				// post in the list.
				page = storeyCount % hfbbs.getPostShowNum() == 0 ? storeyCount
						/ hfbbs.getPostShowNum() : (storeyCount)
						/ hfbbs.getPostShowNum() + 1;
				position = storeyCount % hfbbs.getPostShowNum() == 0 ? hfbbs
						.getPostShowNum() : storeyCount % hfbbs.getPostShowNum();
				getPostListData();
			}
		}
	}

	/**
	 * Sends "delete" when the thread is a favourite and "add" when it is not. A result of "1"
	 * counts as success and flips the flag.
	 */
	private class FavTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				return hfbbs.getApi().updateUserFavThread(hfbbs
						.getCurrentUser().getUid(), thread.getTid(),
						thread.getIsfav() == 1 ? "delete" : "add");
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

				Toast.makeText(PostActivity.this, R.string.neterror,
						Toast.LENGTH_SHORT).show();
			} else {
				// Branches on the flag as it was before the request, since it changes only on
				// success.
				if (thread.getIsfav() == 1) {
					if ("1".equals(result)) {
						thread.setIsfav(0);
						Toast.makeText(PostActivity.this, "取消收藏成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PostActivity.this, "取消收藏失败",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					if ("1".equals(result)) {
						thread.setIsfav(1);
						Toast.makeText(PostActivity.this, "收藏成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PostActivity.this, "收藏失败",
								Toast.LENGTH_SHORT).show();
					}
				}
				ensurefav();

			}

		}
	}
	/**
	 * For an intent with the is_apn extra, SplashActivity is started on close when MainActivity is
	 * not in the foreground.
	 */
	@Override
	public void finish() {
		super.finish();
		if (getIntent() != null&&getIntent().getBooleanExtra("is_apn", false)) {
			if(!ActivityUtil.isAppOnForeground(this, MainActivity.class.getName())){
				startActivity(new Intent(this, SplashActivity.class));
			}
		}
	}
}
