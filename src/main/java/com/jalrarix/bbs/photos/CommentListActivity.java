/*
 * Shows the comments of one photo set, identified by the contentid extra of the launching Intent,
 * and lets the user post a comment or a reply. Pull-down and onResume call refreshData, and
 * pull-up calls getMoreData. Both start a getSpecialCommentList task that shares refreshInfo and
 * listAdapter with the activity. Tapping a row stores that comment's author in userid and username
 * and adds a reply label. The send button then runs SpecialComment, which on success clears the
 * input, reloads the list and sends a broadcast.
 */
package com.jalrarix.bbs.photos;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.CommentListAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Comment;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.core.bean.common.CommonResultInfo;
import com.jalrarix.core.constant.CorePreferences;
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

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 显示当前图集的评论列表
 */
public class CommentListActivity extends BaseCommonActivity {
	private String contentid;//当前图集项的唯一标识id
	private View comment_layout, reply_layout;
	private Button btn_back, btn_comment;
	private BBSApplication hfbbs;
	private TextView txt_reply, txt_no_comment;
	private EditText comment_content;
	private ImageView img_delete;
	/**
	 * isclick is read from the Intent in initData. userid and username start as the Intent's
	 * values, are overwritten each time a comment row is tapped, and are passed with every post.
	 */
	private String isclick = "", username, userid;
    private RefreshInfo refreshInfo;//刷新类
    private PullToRefreshListView commentList;//评论列表
    private CommentListAdapter listAdapter;
    /**
     * Sent as the first argument of every list request.
     */
    private String app = "CommentList";

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.photo_comment_list_layout);
		commentList = (PullToRefreshListView) findViewById(R.id.listView_comment);
		txt_no_comment=(TextView) findViewById(R.id.no_comment);
        // One RefreshInfo is shared by every list task this activity starts, so refresh and
        // load-more read and change the same paging state.
        refreshInfo = new RefreshInfo();
        listAdapter = new CommentListAdapter(this,-1);
        commentList.setAdapter(listAdapter);
        commentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onHeaderRefresh() {
                refreshData();

            }

            @Override
            public void onFooterRefresh() {
                getMoreData();

            }
        });
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Remembers the tapped comment's author so the next post is addressed to them; the
				// reply label set below becomes part of the posted text.
				userid=((Comment)listAdapter.getItem(position)).getUserid();
				username=((Comment)listAdapter.getItem(position)).getUsername();
				comment_layout.setVisibility(View.VISIBLE);
				comment_content.setFocusable(true);
				comment_content.setFocusableInTouchMode(true);
				comment_content.requestFocus();
				reply_layout.setVisibility(View.VISIBLE);
				txt_reply.setText("回复了@"+username+":");
				InputMethodManager inputManager = (InputMethodManager) comment_content
						.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(comment_content, 0);
			}
		});
	}
	 @Override
		protected void onResume() {
			// Reloads the list each time the activity comes to the foreground, including right
			// after creation.
			refreshData();
		    super.onResume();
		 }

	@Override
	protected void initView() {
		hfbbs = (BBSApplication) getApplication();
		btn_back = (Button) findViewById(R.id.top_back_btn);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		comment_layout = findViewById(R.id.comment_layout);
		reply_layout = findViewById(R.id.reply_layout);
		txt_reply = (TextView) findViewById(R.id.txt_reply);
		comment_content = (EditText) findViewById(R.id.common_edit);
		img_delete = (ImageView) findViewById(R.id.img_delete);
		btn_comment = (Button) findViewById(R.id.btn_comment);
		btn_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace-only input counts as empty, and nothing is sent.
				if (comment_content.getText().toString().trim().equals("")) {
					showToast("请输入评论内容");
				} else {
					// The posted text is the reply label followed by the input, e.g. label
					// "回复了@name:" and input "hi" give "回复了@name:hi". After the delete icon clears
					// the label, only the input is sent, while userid and username keep their last
					// values.
					new SpecialComment(contentid, txt_reply.getText().toString().trim()
							+ comment_content.getText().toString().trim(),
							userid, username).execute();
				}
			}
		});
		img_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the label is cleared; the stored reply target fields stay as they are.
				reply_layout.setVisibility(View.GONE);
				txt_reply.setText("");
			}

		});
		InputMethodManager inputManager = (InputMethodManager) comment_content
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(comment_content, 0);

	}

	@Override
	protected void initData() {
		Intent mIntent = getIntent();
        contentid = mIntent.getStringExtra("contentid");
        userid=mIntent.getStringExtra("userid");
        username=mIntent.getStringExtra("username");
		// Uses txt_reply and reply_layout, so initView must already have run. When isclick is
		// "true", the label shows the bare username from the Intent, without the prefix that a row
		// tap adds.
		isclick = getIntent().getStringExtra("isclick");
		if (isclick.equals("true")) {
			txt_reply.setText(username);
			reply_layout.setVisibility(View.VISIBLE);
		} else {
			txt_reply.setText("");
			reply_layout.setVisibility(View.GONE);
		}
	}
	   public void refreshData() {
            // refresh=true marks a reload; getMoreData sets it to false instead.
            refreshInfo.refresh = true;
            new getSpecialCommentList(this, commentList, refreshInfo, listAdapter).execute();
    }

    /**
     * 加载更多评论列表数据
     */
    public void getMoreData() {
            refreshInfo.refresh = false;
            // Passes true as the task argument, which refreshData does not.
            new getSpecialCommentList(this, commentList, refreshInfo, listAdapter).execute(true);
    }
    
	private class SpecialComment extends
			AsyncTask<Void, Void, CommonResultInfo> {
		private String contentid, content, userid, username;

		public SpecialComment(String contentid, String content, String userid,
				String username) {
			this.content = content;
			this.userid = userid;
			this.username = username;
			this.contentid = contentid;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected CommonResultInfo doInBackground(Void... params) {
			// Any exception from the API call is logged and leaves info null, which onPostExecute
			// reports as a network error.
			CommonResultInfo info = null;
			try {
				info = hfbbs.getApi().SpecialComment(contentid,
						content, userid, username);
			} catch (Exception e) {
				CorePreferences.ERROR(e);
			}
			return info;

		}

		@Override
		protected void onPostExecute(CommonResultInfo resultInfo) {
			dismissLoadingDialog();
			if (resultInfo == null) {
				showToast(R.string.neterror);
			} else {
				// Only a result of 1 counts as success.
				if (resultInfo.getResult() == 1) {
					showToast("评论成功");
					comment_content.setText("");
					// Reloads the list so the new comment shows, then broadcasts so a receiver of
					// this action can refresh the photo-set detail.
					refreshData();
					Intent mintent = new Intent(
							"com.jalrarix.bbs.action.refreshatlasdetail");
					
					sendBroadcast(mintent);
				} else {
					Toast.makeText(CommentListActivity.this, "评论失败，请重试",
							Toast.LENGTH_SHORT).show();
				}
			}

		}
	}
    private class getSpecialCommentList extends BaseListAsyncTask<Comment>{

        public getSpecialCommentList(Context context,
                PullToRefreshListView listViewBase, RefreshInfo listRefresh,
                BaseListAdapter listAdapter) {
            super(context, listViewBase, listRefresh, listAdapter);
        }

        @Override
        protected void onAfterRefresh(List<Comment> commentList) {
            if (commentList == null) {
                Toast.makeText(CommentListActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
            } else {
            	// In both modes the adapter is emptied and refilled with the returned list; a null
            	// list leaves it unchanged and only shows the load error.
            	listAdapter.clear();
                listAdapter.addAll(commentList);
                listAdapter.notifyDataSetChanged();
                CorePreferences.DEBUG("sssssssssssssssssssssssssssssss");
                // An empty result hides the list and shows the centred no-comment text instead.
                if(commentList.size()==0){
                	txt_no_comment.setGravity(Gravity.CENTER);
                	txt_no_comment.setVisibility(View.VISIBLE);
                	CommentListActivity.this.commentList.setVisibility(View.GONE);
                }else{
                	txt_no_comment.setVisibility(View.GONE);
                	CommentListActivity.this.commentList.setVisibility(View.VISIBLE);
                }
            }
            // Called last, so the base task's own completion runs after the adapter is updated.
            super.onAfterRefresh(commentList);
        }

        @Override
        public List<Comment> onDoInBackgroup() throws NetworkUnavailableException, HtppApiException,
                HttpParseException {
        	 try {
                 // The page sent is RefreshInfo.page minus one, e.g. page 1 is requested as 0.
                 // Client-protocol, JSON and IO errors are printed and yield null; the declared
                 // exceptions go on to the base task.
                 return ((BBSApplication) getApplication()).getApi().getSpecialCommentList(app, contentid, listRefresh.page-1);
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
