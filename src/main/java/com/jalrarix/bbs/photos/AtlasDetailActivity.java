/*
 * Shows one photo post identified by the "contentid" intent extra. initData starts getPicInfo,
 * which fetches the Subject through the application's API and decodes the large image into the
 * bitmap field on the same background call, and getSpecialCommentList, which fills the comment
 * adapter. setInfo copies the Subject into the views and into the fields userid, username and
 * isagree, which the comment, praise and delete actions read later. A bottom popup offers save,
 * delete and cancel; saving writes the downloaded bitmap on a plain thread and reports back
 * through messageHandler. A broadcast on the refreshatlasdetail action reloads both the post and
 * its comments.
 */
package com.jalrarix.bbs.photos;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.CommentListAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Comment;
import com.jalrarix.bbs.model.Subject;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.bean.common.CommonResultInfo;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.task.CommonAsyncTask;
import com.jalrarix.core.util.TextUtil;
import com.jalrarix.core.view.ConfirmDialog;
import com.jalrarix.core.view.NoScrollListView;
import com.jalrarix.whbbs.activity.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class AtlasDetailActivity extends BaseCommonActivity {
	private Button btn_back;
	private ImageView photo;
	private TextView pic_remark;
	private TextView pic_tab;
	private TextView pic_event_tab;
	private TextView user_name;
	private TextView time;
	private TextView comment_num;
	private TextView agree_num;
	private View comment_layout;
	private View agree_layout;
	private View more_layout;
	private ImageView ico_praise;
	private View more_pup_Layout;
	private Button btn_more;
	/**
	 * Set once in initData as "whbbs_" plus the current milliseconds plus ".jpg", so repeated
	 * saves during one visit write to the same file.
	 */
	private String fileName;
	private TextView txt_loading;
	private String username;
	/**
	 * Built once when the class loads; it ends with a slash so saveFile can append the file name
	 * directly.
	 */
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/BBS_Download/";
	/**
	 * Written by getBitmap on the getPicInfo background thread and read by saveFileRunnable on its
	 * own thread. If the download fails, it keeps its previous value, which is null on the first
	 * load, and saveFile turns null into an IOException.
	 */
	private Bitmap bitmap;
	private ProgressDialog myDialog = null;
	/**
	 * Set by saveFileRunnable before it posts, then shown as the toast text by messageHandler.
	 */
	private String message;
	private PopupWindow more_pup;
	private NoScrollListView listview;
	private CommentListAdapter comment_adapter;
	private int page;
	private int avgpage = 20;
	private String app = "AtlasDetail";
	private Subject info;
	private BBSApplication hfbbs;
	private Button btn_agree;
	/**
	 * Mirrors the server's praise state: set by setInfo and after each successful praise or
	 * unpraise, and read by the agree_layout click to pick which task to start.
	 */
	private boolean isagree;
	private String contentid;
	private String userid;
	private ImageView user_pic;
	private int from;
	private Button btn_save_photo;
	private Button btn_delete_photo;
	private Button btn_cancle;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.atlas_detail_layout);
		hfbbs = (BBSApplication) getApplication();
		// Registered here and unregistered in onDestroy; the two calls must stay paired, or
		// unregistering fails or the receiver leaks.
		registerReceiver(refershReceiver, new IntentFilter(
				"com.jalrarix.bbs.action.refreshatlasdetail"));
	}

	/**
	 * Runs on the main thread and builds new task objects, because an AsyncTask instance can only
	 * be executed once.
	 */
	private BroadcastReceiver refershReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new getSpecialCommentList().execute();
			new getPicInfo(AtlasDetailActivity.this, R.string.loading).execute();
		}
	};

	@Override
	protected void initView() {
		btn_more = (Button) findViewById(R.id.btn_more);
		txt_loading = (TextView) findViewById(R.id.txt_loading);
		btn_agree = (Button) findViewById(R.id.btn_agree);
		photo = (ImageView) findViewById(R.id.atlas_detail_pic);
		user_pic = (ImageView) findViewById(R.id.user_pic);
		ico_praise = (ImageView) findViewById(R.id.ico_praise);
		pic_remark = (TextView) findViewById(R.id.pic_remark);
		pic_tab = (TextView) findViewById(R.id.pic_tab);
		pic_event_tab = (TextView) findViewById(R.id.pic_event_tab);
		user_name = (TextView) findViewById(R.id.user_name);
		time = (TextView) findViewById(R.id.time);
		comment_num = (TextView) findViewById(R.id.comment_num);
		agree_num = (TextView) findViewById(R.id.agree_num);
		listview = (NoScrollListView) findViewById(R.id.listView_shop);
		btn_back = (Button) findViewById(R.id.top_back_btn);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		comment_layout = (View) findViewById(R.id.comment_layout);
		agree_layout = (View) findViewById(R.id.agree_layout);
		more_layout = (View) findViewById(R.id.more_layout);
		comment_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Users who are not logged in go to LoginActivity. Otherwise the post owner's
				// userid and username, both filled by setInfo, are passed on; before getPicInfo
				// finishes they are still null.
				if (!hfbbs.isReady()) {
					Intent intent = new Intent(AtlasDetailActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(AtlasDetailActivity.this,
							CommentListActivity.class);
					intent.putExtra("contentid", contentid);
					intent.putExtra("userid", userid);
					intent.putExtra("username", username);
					intent.putExtra("isclick", "false");
					startActivity(intent);
				}
			}
		});
		more_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Anchored to the bottom toolbar, so the menu slides up from the bottom edge over
				// the whole width.
				more_pup.showAtLocation(findViewById(R.id.detail_bottom_tool),
						Gravity.BOTTOM, 0, 0);
			}
		});
		more_pup_Layout = View.inflate(AtlasDetailActivity.this,
				R.layout.more_popview_layout, null);
		more_pup = new PopupWindow(more_pup_Layout,

		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// A non-null background lets the popup react to outside touches and back presses on older
		// platform versions.
		more_pup.setBackgroundDrawable(new BitmapDrawable());

		more_pup.setAnimationStyle(R.style.AnimationFade);
		more_pup.setOutsideTouchable(true);
		// Focus lets the popup's content receive key events, which the key listener below depends
		// on.
		more_pup.setFocusable(true);
		btn_delete_photo = (Button) more_pup_Layout
				.findViewById(R.id.btn_delete_photo);
		btn_save_photo = (Button) more_pup_Layout
				.findViewById(R.id.btn_save_photo);
		btn_cancle = (Button) more_pup_Layout.findViewById(R.id.btn_cancle);
		btn_delete_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DeleteDialog();

			}
		});
		btn_save_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (more_pup != null) {
					more_pup.dismiss();
				}
				// The four-argument show makes an indeterminate dialog that is not cancelable, so
				// it stays up until messageHandler dismisses it.
				myDialog = ProgressDialog.show(AtlasDetailActivity.this,
						"保存图片", "图片正在保存中，请稍等...", true);
				// Compressing and writing the file block, so they run off the main thread.
				new Thread(saveFileRunnable).start();

			}
		});
		btn_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (more_pup != null) {

					more_pup.dismiss();
				}
			}
		});

		
		// On back, this closes the popup and any loading dialog. Returning false leaves the event
		// unconsumed so normal back handling continues.
		more_pup_Layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (more_pup != null) {

						more_pup.dismiss();
					}
                    dismissLoadingDialog();
                }
                return false;
            }

        });
	}

	/**
	 * 获取图片的InputStream,然后generate成byte类型
	 * 
	 * @param path
	 * @return image data
	 * @throws Exception
	 */

	public byte[] getImage(String path) throws Exception {

		// Connects with a 5-second connect timeout and returns the whole body only for HTTP 200;
		// any other status yields null.
		URL url = new URL(path);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setConnectTimeout(5 * 1000);

		conn.setRequestMethod("GET");

		InputStream inStream = conn.getInputStream();

		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

			return readStream(inStream);

		}

		return null;

	}
	
	/**
	 * Unlike getImage, this checks the status before opening the body stream. A non-200 response
	 * returns null, and the caller owns closing the returned stream.
	 */
	public InputStream getImageStream(String path) throws Exception {

		URL url = new URL(path);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setConnectTimeout(5 * 1000);

		conn.setRequestMethod("GET");


		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

			return conn.getInputStream();

		}

		return null;

	}

	/**
	 * 读取输入流的全部内容并关闭该流
	 * 
	 * @param inStream
	 * @return 读取到的字节
	 * @throws Exception
	 */

	public static byte[] readStream(InputStream inStream) throws Exception {

		// Copies in 1024-byte chunks until read returns -1. Closing a ByteArrayOutputStream has no
		// effect, so toByteArray still works afterwards. The input stream is closed here, so
		// callers must not read it again.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];

		int len = 0;

		while ((len = inStream.read(buffer)) != -1) {

			outStream.write(buffer, 0, len);

		}

		outStream.close();

		inStream.close();

		return outStream.toByteArray();

	}

	public void saveFile(Bitmap bm, String fileName) throws IOException {

		if (bm == null) {
			// This message lets saveFileRunnable tell a missing download apart from a storage
			// failure by checking bitmap again.
			throw new IOException("图片未能下载");
		}

		File dirFile = new File(ALBUM_PATH);

		if (!dirFile.exists()) {

			// mkdir creates only the last directory level, so the external storage root must
			// already exist.
			dirFile.mkdir();

		}

		File myCaptureFile = new File(ALBUM_PATH + fileName);

		BufferedOutputStream bos = new BufferedOutputStream(

		new FileOutputStream(myCaptureFile));

		if (bm != null) {

			// JPEG at quality 80, whatever the format of the source image.
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);

		}

		// Flushing and closing in this order pushes buffered bytes to disk before the stream is
		// released.
		bos.flush();

		bos.close();

	}

	/**
	 * Always posts exactly one message, on success or failure, so the progress dialog opened by
	 * the save button is always dismissed.
	 */
	private Runnable saveFileRunnable = new Runnable() {

		@Override
		public void run() {

			try {

				saveFile(bitmap, fileName);

				message = "图片保存成功！保存于/BBS_Download/";

			} catch (IOException e) {

				// A null bitmap means the background download never produced an image; anything
				// else is treated as a storage problem.
				message = bitmap == null ? "图片保存失败！图片未能下载" : "图片保存失败！请检测是否安装sd卡";

				e.printStackTrace();
			}

			messageHandler.sendMessage(messageHandler.obtainMessage());

		}

	};

	/**
	 * Created with the activity on the main thread, so handleMessage runs on the main looper and
	 * can touch the dialog and show a toast.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			myDialog.dismiss();

			Toast.makeText(AtlasDetailActivity.this, message, Toast.LENGTH_SHORT)
					.show();

		}

	};
	
	@Override
    protected void onResume() {
        super.onResume();
    }

	/**
	 * The confirm button starts GetDeleteMyPic before closing the popup; the task does its own
	 * loading dialog and result handling.
	 */
	public void DeleteDialog() {
		new ConfirmDialog.Builder(AtlasDetailActivity.this)
				.setTitle(R.string.app_name).setMessage("您确定要删除吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								new GetDeleteMyPic().execute();
								if (more_pup != null) {
									more_pup.dismiss();
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	@Override
	protected void initData() {
		fileName = "whbbs_" + System.currentTimeMillis() + ".jpg";
		// Every API call in this activity uses this id.
		contentid = getIntent().getStringExtra("contentid");
		from = getIntent().getIntExtra("from", 0);
		comment_adapter = new CommentListAdapter(this, 2);
		listview.setAdapter(comment_adapter);
		// With a login, isagree decides the direction: true sends an unpraise, false sends a
		// praise.
		agree_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!hfbbs.isReady()) {
					Intent intent = new Intent(AtlasDetailActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {
					if (isagree) {
						new DeleteSpecialPraise().execute();
					} else {
						new GetSpecialPraise().execute();
					}
				}
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (!hfbbs.isReady()) {
					Intent intent = new Intent(AtlasDetailActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(AtlasDetailActivity.this,
							CommentListActivity.class);
					intent.putExtra("contentid", contentid);
					intent.putExtra("userid", userid);
					// Prefixes the reply with the tapped commenter's name; for a commenter "abc"
					// the extra becomes "回复了@abc:". The "isclick" value "true" marks this path, as
					// opposed to "false" from the comment bar.
					intent.putExtra("username", "回复了@"
							+ ((Comment) comment_adapter.getItem(position)).getUsername()
							+ ":");
					intent.putExtra("isclick", "true");
					startActivity(intent);
				}
			}
		});
		// Both requests are started here and again by refershReceiver; the post info and the
		// comment list load independently.
		new getPicInfo(this, R.string.loading).execute();
		new getSpecialCommentList().execute();
	}

	/**
	 * Result handling runs only after getBitmap has also finished, because both happen in one
	 * onDoInBackgroup call.
	 */
	private class getPicInfo extends CommonAsyncTask<Subject> {

		public getPicInfo(Context context, int txtLoading) {
			super(context, txtLoading);
		}

		@Override
		public void onAfterDoInBackgroup(Subject result) {
			if (result != null) {
				setInfo(result);
				// Stored after the views are filled; the praise tasks later read its original
				// isagree and agree values.
				info = result;
				txt_loading.setVisibility(View.GONE);
				user_pic.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(AtlasDetailActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
				txt_loading.setVisibility(View.VISIBLE);
				user_pic.setVisibility(View.GONE);
				// A null Subject, from an API null or a caught parse or I/O error, closes the
				// screen after the toast.
				finish();
			}
		}

		@Override
		public Subject onDoInBackgroup() throws NetworkUnavailableException,
				HtppApiException, HttpParseException {
			try {
				Subject result = AtlasDetailActivity.this.hfbbs.getApi()
						.getPicInfo(contentid);
				if (result != null) {
					getBitmap(result); // 大图在后台下载，供保存用
				}
				return result;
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

	/**
	 * Always asks for the first page (0). A null result, from a caught exception, keeps the old
	 * list and shows an error toast; otherwise the adapter's contents are replaced.
	 */
	private class getSpecialCommentList extends
			AsyncTask<Void, Void, List<Comment>> {
		@Override
		protected List<Comment> doInBackground(Void... params) {
			try {
				return ((BBSApplication) getApplication()).getApi()
						.getSpecialCommentList(app, contentid, 0);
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
		protected void onPostExecute(List<Comment> result) {
			if (result == null) {
				Toast.makeText(AtlasDetailActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				comment_adapter.clear();
				comment_adapter.addAll(result);
				comment_adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	private void setInfo(Subject info) {
		if (info != null) {
			pic_remark.setText(info.getContent());
			pic_tab.setText(info.getTagname());
			TextUtil.setNullText(info.getActivename(), info.getActivename(),
					pic_event_tab);
			user_name.setText(info.getUsername());
			time.setText(info.getDateline());
			comment_num.setText("(" + info.getCommentnum() + ")");
			agree_num.setText("(" + info.getAgree() + ")");
			userid = info.getUserid();
			username = info.getUsername();
			setImage(photo, info.getB_image(), R.drawable.img_default, 1);
			setImage(user_pic, info.getImages(), R.drawable.img_list_default, 1);
			CorePreferences.DEBUG("isagree" + info.getIsagree());
			// Only the exact string "1" counts as praised; any other value shows the normal icon.
			if (info.getIsagree().equals("1")) {
				isagree = true;
				ico_praise.setBackgroundResource(R.drawable.icon_praise_press);
				btn_agree.setText(R.string.text_agree);
			} else {
				isagree = false;
				ico_praise.setBackgroundResource(R.drawable.ico_praise_normal);
				btn_agree.setText(R.string.text_no_agree);
			}
			// The delete button is shown only when the post owner's id equals the logged-in user's
			// uid.
			if (info.getUserid().equals(hfbbs.getCurrentUser().getUid())) {
				btn_delete_photo.setVisibility(View.VISIBLE);
			} else {
				btn_delete_photo.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * On result 1, this broadcasts refreshatlas before finishing so listening screens reload. The
	 * server's message is shown on success and failure alike, and a null result means the request
	 * threw.
	 */
	private class GetDeleteMyPic extends
			AsyncTask<Void, Void, CommonResultInfo> {
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected CommonResultInfo doInBackground(Void... params) {
			CommonResultInfo result = null;
			try {
				result = AtlasDetailActivity.this.hfbbs.getApi()
						.getDeleteMyPic(contentid);
			} catch (Exception e) {
				CorePreferences.ERROR(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(CommonResultInfo result) {
			if (result != null) {
				if (result.getResult() == 1) {
					Intent intent = new Intent(
							"com.jalrarix.bbs.action.refreshatlas");
					sendBroadcast(intent);
					finish();
				}
				showToast(result.getMsg());
			} else {
				showToast(R.string.neterror);
			}
			dismissLoadingDialog();
		};

	}

	/**
	 * The count is computed from the info snapshot, not a running total. If the post loaded as
	 * praised with agree "5", unpraising shows (4). If it loaded as not praised, unpraising shows
	 * the original (5). Repeated toggles therefore stay consistent without tracking a counter.
	 */
	private class DeleteSpecialPraise extends
			AsyncTask<Void, Void, CommonResultInfo> {
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected CommonResultInfo doInBackground(Void... params) {
			CommonResultInfo result = null;
			try {
				result = AtlasDetailActivity.this.hfbbs.getApi()
						.DeleteSpecialPraise(contentid, userid);
			} catch (Exception e) {
				CorePreferences.ERROR(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(CommonResultInfo result) {
			if (result != null) {
				showToast(result.getMsg());
				if (result.getResult() == 1) {
					ico_praise.setBackgroundResource(R.drawable.ico_praise_normal);
					btn_agree.setText(R.string.text_no_agree);
					isagree = false;
					if (info.getIsagree().equals("1")) {
						agree_num.setText("("
								+ String.valueOf(Integer.parseInt(info.getAgree()) - 1)
								+ ")");
					} else {
						agree_num.setText("("
								+ String.valueOf(Integer.parseInt(info.getAgree()))
								+ ")");
					}
				}
			} else {
				showToast(R.string.neterror);
			}
			dismissLoadingDialog();
		};

	}

	/**
	 * This mirrors DeleteSpecialPraise. If the post loaded as not praised with agree "5", praising
	 * shows (6); if it loaded as praised, praising shows the original (5).
	 */
	private class GetSpecialPraise extends
			AsyncTask<Void, Void, CommonResultInfo> {
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected CommonResultInfo doInBackground(Void... params) {
			CommonResultInfo result = null;
			try {
				result = AtlasDetailActivity.this.hfbbs.getApi()
						.getSpecialPraise(contentid, userid);
			} catch (Exception e) {
				CorePreferences.ERROR(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(CommonResultInfo result) {
			if (result != null) {
				showToast(result.getMsg());
				if (result.getResult() == 1) {
					ico_praise
							.setBackgroundResource(R.drawable.icon_praise_press);
					btn_agree.setText(R.string.text_agree);
					isagree = true;
					if (info.getIsagree().equals("1")) {
						agree_num.setText("("
								+ String.valueOf(Integer.parseInt(info
										.getAgree())) + ")");
					} else {
						agree_num.setText("("
								+ String.valueOf(Integer.parseInt(info
										.getAgree()) + 1) + ")");
					}
				}
			} else {
				showToast(R.string.neterror);
			}
			dismissLoadingDialog();
		};

	}

	
	
	/**
	 * Runs on the getPicInfo background thread. A non-200 response gives a null stream, which
	 * try-with-resources skips closing. Any exception is printed and swallowed, so the field keeps
	 * its previous value.
	 */
	private void getBitmap(Subject subject) {
		try (InputStream in = getImageStream(subject.getB_image())) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			try {
				
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The recycle check avoids recycling twice. Nulling the field makes a later save report
		// the download as missing.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		if (more_pup != null) {
			more_pup.dismiss();
			more_pup = null;
		}
		if (myDialog != null) {
			myDialog.dismiss();
			myDialog = null;
		}
		// Pairs with the registration in preparedCreate.
		unregisterReceiver(refershReceiver);
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Back cancels the save progress dialog, if any, and closes the screen; the save thread
		// itself keeps running.
		if (myDialog != null) {
			myDialog.cancel();
			myDialog = null;
		}
		finish();
		return super.onKeyDown(keyCode, event);
	}

}
