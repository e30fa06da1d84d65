/*
 * Lets the user pick tags and an optional event for a photo file passed in through the launching
 * intent, then uploads the photo with its remark. initData reads the intent extras and starts
 * GetTags, plus GetEventTags when no event is fixed. Each task's onPostExecute fills its grid with
 * a short prefix of the list (8 tags, 4 events) and shows an expand toggle when there are more;
 * the toggle listeners swap the adapter contents between that prefix and the full list. mHandler
 * copies each adapter's checked list into a field. UploadImages reads the chosen ids from the
 * adapters, calls upLoadPic, and on result 1 broadcasts two refresh actions and finishes.
 */
package com.jalrarix.bbs.photos;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.EventTabAdapter;
import com.jalrarix.bbs.adapter.UpLoadTabAdapter;
import com.jalrarix.bbs.api.HttpApi;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Atlas;
import com.jalrarix.bbs.view.MyGridView;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.bean.common.CommonResultInfo;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.whbbs.activity.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class UpLoadActivity  extends BaseCommonActivity {

	private TextView add_event, add_tab,event_reply_click,tab_reply_click;
	private List<Atlas> tab, event_tab;
	private ImageView expand_button, expand_event_button,imageview1,imageview2;
	private MyGridView tabView, event_gridview;
	private UpLoadTabAdapter tabAdapter;
	private EventTabAdapter eventtabAdapter;
	private View event_layout;
	private Button top_back_btn, btn_upload,btn_event;
	private BBSApplication hfbbs;
	private int listSize,fromType;
	private File tempfile;
	private String from,tagId,special_detail_activeid,special_detail_activename,activeId,photoUrl;
	private String filename = "/sdcard/whbbs/cc.jpg";
	private EditText pic_remark;
	private String app = "UPLOADACTIVITY";
	/**
	 * True while the tag grid shows the full list rather than the first eight tags.
	 */
	private boolean isclick = false;
	private boolean isclick_event = false; // 活动宫格是否已展开
	private List<String> event_checkedList = new ArrayList<String>();
	private List<String> tab_checkedList = new ArrayList<String>();
	
	HashMap<Integer, Boolean> state = null;
	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		// initData uses views looked up in initView, so initView has to run before it.
		setContentView(R.layout.upload_layout);
	}

	@Override
	protected void initView() {
		
		this.add_event = (TextView) this.findViewById(R.id.add_event);
		this.add_tab = (TextView) this.findViewById(R.id.add_tab);
        this.event_layout = (View)findViewById(R.id.event_layout);
        this.btn_event = (Button)findViewById(R.id.btn_event);
        
		this.tab_reply_click = (TextView) this.findViewById(R.id.tab_reply_click);
		this.event_reply_click = (TextView) this.findViewById(R.id.event_reply_click);
		
		this.expand_button = (ImageView) this.findViewById(R.id.expand_button);
		this.expand_event_button = (ImageView) this.findViewById(R.id.expand_event_button);
		this.imageview1 = (ImageView) this.findViewById(R.id.imageView1);
		this.imageview2 = (ImageView) this.findViewById(R.id.imageView2);
		hfbbs = (BBSApplication) getApplication();
		tabView = (MyGridView) this.findViewById(R.id.tab_gridview);
		event_gridview = (MyGridView) this.findViewById(R.id.event_gridview);
		pic_remark = (EditText) this.findViewById(R.id.ed_pic_remark);
		top_back_btn = (Button) this.findViewById(R.id.top_back_btn);
		btn_upload = (Button) findViewById(R.id.btn_upload);
		
		this.top_back_btn.setBackgroundResource(R.drawable.button_back);
		this.top_back_btn.setVisibility(View.VISIBLE);
		
		// Retry handler for tags; the label is made visible only when GetTags fails to load.
		tab_reply_click.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new GetTags().execute();
			}
		});
		// Retry handler for event tags; it is shown only after GetEventTags gets a null list.
		event_reply_click.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new GetEventTags().execute();
			}
		});
		
        top_back_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		
        });
        
        btn_upload.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The check reads the tag adapter directly rather than tab_checkedList, so it
				// holds even if mHandler has not yet copied the list.
				if(tabAdapter.getTab_checkedList().size()<=0){
					showToast("请选择标签");
				}else{
					new UploadImages().execute();
				}
			}
		
        });
        
        this.expand_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Expanding shows every tag in tab; collapsing goes back to the first eight. This
				// button is visible only when more than eight tags remain after GetTags drops the
				// first one, so subList(0, 8) stays in range.
				if (isclick == false) {	
					isclick = true;
					tabAdapter.clear();
					tabAdapter.addAll(tab);
					imageview1.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_expandle));
					tabAdapter.notifyDataSetChanged();
				} else {					
					isclick = false;	
					tabAdapter.clear();
					tabAdapter.addAll(tab.subList(0, 8));
					imageview1.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_more_tag));	
					tabAdapter.notifyDataSetChanged();

				}
				
			}
        });
		this.expand_event_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Same toggle for events with a prefix of four. Its button is shown only when the
				// event list has more than four entries.
				if (isclick_event == false) {
					isclick_event = true;
					eventtabAdapter.clear();
					imageview2.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_expandle));
					eventtabAdapter.addAll(event_tab);
					eventtabAdapter.notifyDataSetChanged();
				}else{
					isclick_event = false;
					eventtabAdapter.clear();
					imageview2.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_more_tag));
					eventtabAdapter.addAll(event_tab.subList(0, 4));
					eventtabAdapter.notifyDataSetChanged();
				}
			}
        });
		
		
	}

	@Override
	protected void initData() {
		
		// Missing extras come back as null, and fromType defaults to 0.
		tempfile = (File) getIntent().getSerializableExtra("file");
		special_detail_activeid = getIntent().getStringExtra("activeid");
		special_detail_activename = getIntent().getStringExtra("activename");
		CorePreferences.DEBUG("tempfile" + tempfile);
		this.from = getIntent().getStringExtra("from");
		this.fromType = getIntent().getIntExtra("fromType", 0);
		// fromType 1 fixes the event to the one passed in: its name is shown on btn_event and no
		// event list is fetched. Any other value shows the event grid and loads it from the
		// server.
		if (fromType == 1) {
			this.event_layout.setVisibility(View.VISIBLE);
			this.btn_event.setText(special_detail_activename);
			this.activeId = special_detail_activeid;
			this.expand_event_button.setVisibility(View.GONE);
			this.imageview2.setVisibility(View.GONE);
			
		} else {
			this.event_gridview.setVisibility(View.VISIBLE);
			this.expand_event_button.setVisibility(View.GONE);
			this.imageview2.setVisibility(View.GONE);
			this.add_event.setVisibility(View.GONE);
			new GetEventTags().execute();
		}
		
		//tab初始化
		new GetTags().execute();
		
		// The passed-in activity id is pre-checked, so it starts out selected in the event grid.
		eventtabAdapter = new EventTabAdapter(this, mHandler, special_detail_activeid, special_detail_activename);
		event_gridview.setAdapter(eventtabAdapter);
		if(special_detail_activeid!=null){
			eventtabAdapter.addCheckItem(special_detail_activeid);
		}
		tabAdapter = new UpLoadTabAdapter(this, mHandler);
		tabView.setAdapter(tabAdapter);
		
		this.tabView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
		this.event_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
		
	}
	/**
	 * mHandler is given to both adapters. what 0 copies the event adapter's checked list, and what
	 * 1 copies the tag adapter's.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				event_checkedList = eventtabAdapter.getEvent_checkedList();
				CorePreferences.DEBUG("eventtabAdapter.getCheckedList().size()"+eventtabAdapter.getEvent_checkedList().size()+eventtabAdapter.getEvent_checkedList().toString());
			} else if (msg.what == 1) {
				tab_checkedList = tabAdapter.getTab_checkedList();
				CorePreferences.DEBUG("tabAdapter.getCheckedList().size()"+tabAdapter.getTab_checkedList().size()+tabAdapter.getTab_checkedList().toString());
				
			}
		};
	};
	
	private class GetEventTags extends
	AsyncTask<Boolean, Void, List<Atlas>> {


	@Override
	protected List<Atlas> doInBackground(Boolean... params) {
		// Any of the three caught exceptions is printed and leaves the result null, which
		// onPostExecute treats as a load failure.
		HttpApi api = hfbbs.getApi();
		List<Atlas> atals_event_Tag = null;
		try {
			atals_event_Tag = api.getSpecialTitleTagList();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return atals_event_Tag;
	}

	@Override
	protected void onPostExecute(List<Atlas> atals_event_Tag) {
		// On failure the retry label appears, and the expand toggle and add_event label are
		// hidden.
		if (atals_event_Tag == null) {
			Toast.makeText(UpLoadActivity.this, R.string.load_error, Toast.LENGTH_SHORT)
					.show();
			event_reply_click.setVisibility(View.VISIBLE);
			expand_event_button.setVisibility(View.GONE);
			imageview2.setVisibility(View.GONE);
			add_event.setVisibility(View.GONE);
		} else {
			// The full list is kept in event_tab for the expand toggle. For example, 6 events show
			// 4 with the toggle visible, and expanding shows all 6.
			event_tab = atals_event_Tag;
			listSize = atals_event_Tag.size();
			CorePreferences.DEBUG("listSize"+listSize);
			eventtabAdapter.clear();	
			if (atals_event_Tag.size() > 4) {
				eventtabAdapter.addAll(atals_event_Tag.subList(0, 4));
				
				expand_event_button.setVisibility(View.VISIBLE);
				imageview2.setVisibility(View.VISIBLE);
			} else {
				eventtabAdapter.addAll(atals_event_Tag);
				
				expand_event_button.setVisibility(View.GONE);
				imageview2.setVisibility(View.GONE);
			}
			
			// The adapter is set again after its contents are replaced, then notified so the grid
			// redraws.
			event_gridview.setAdapter(eventtabAdapter);
			eventtabAdapter.notifyDataSetChanged();
			event_reply_click.setVisibility(View.GONE);
			add_event.setVisibility(View.VISIBLE);
			}
		}
	}
	private class GetTags extends
			AsyncTask<Boolean, Void, List<Atlas>> {


		@Override
		protected List<Atlas> doInBackground(Boolean... params) {
			// Errors are handled as in GetEventTags: a printed stack trace and a null result.
			HttpApi api = hfbbs.getApi();
			List<Atlas> atals_Tag = null;
			try {
				atals_Tag = api.getTags();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return atals_Tag;
		}

		@Override
		protected void onPostExecute(List<Atlas> atals_Tag) {
			if (atals_Tag == null) {
				Toast.makeText(UpLoadActivity.this, R.string.load_error, Toast.LENGTH_SHORT)
						.show();
				tab_reply_click.setVisibility(View.VISIBLE);
				expand_button.setVisibility(View.GONE);
				imageview1.setVisibility(View.GONE);
				add_tab.setVisibility(View.GONE);
			} else {
				// tab points to the same list as atals_Tag, so remove(0) also drops the first tag
				// from tab. The expand toggle therefore never shows that tag. The list must have
				// at least one element for remove(0).
				tab = atals_Tag;
					// 重新加载数据
				tabAdapter.clear();	
				atals_Tag.remove(0);
				// Example: 10 tags from the server leave 9, so 8 are shown and the toggle appears.
				// With 9 from the server, 8 remain, all are shown and the toggle stays hidden.
				if (atals_Tag.size() > 8) {
					tabAdapter.addAll(atals_Tag.subList(0, 8));
					
					expand_button.setVisibility(View.VISIBLE);
					imageview1.setVisibility(View.VISIBLE);
				} else {
					tabAdapter.addAll(atals_Tag);
					
					expand_button.setVisibility(View.GONE);
					imageview1.setVisibility(View.GONE);
				}
				
				tabView.setAdapter(tabAdapter);
				tabAdapter.notifyDataSetChanged();
				tab_reply_click.setVisibility(View.GONE);
				add_tab.setVisibility(View.VISIBLE);
				}

		}
	}



	
	private class UploadImages extends AsyncTask<Void, Void, CommonResultInfo> {

		@Override
		protected void onPreExecute() {
			// The dialog is dismissed at the end of onPostExecute on both success and failure.
			showLoadingDialog(com.jalrarix.core.R.string.text_upload_loading);
		}

		@Override
		protected CommonResultInfo doInBackground(Void... arg0) {
			
				// Both ids are read from the adapters as strings at upload time, not from the
				// checked-list fields.
				tagId=tabAdapter.gettagIdString();
				// With a fixed event the passed-in id is used; otherwise the ids checked in the
				// event grid are used.
				if(fromType==1){
					activeId=special_detail_activeid;
				}else{
				activeId=eventtabAdapter.getEventIdString();
				}
				
				// Both accepted from values make the same upload call. Any other value skips the
				// upload and returns null, and any exception is logged and also ends in null, so
				// onPostExecute shows the network error toast.
				if (from.equals("MAINACTIVITY")) {
					try {
						return hfbbs.getApi().upLoadPic(pic_remark
								.getText().toString(), tagId, activeId, tempfile);
					} catch (Exception e) {
						CorePreferences.ERROR(e);
					}

				} else if (from.equals("SPECIALDETAILACTIVITY")) {
					try {
						return hfbbs.getApi().upLoadPic(pic_remark
								.getText().toString(), tagId, activeId, tempfile);
					} catch (Exception e) {
						CorePreferences.ERROR(e);
					}

				}		
			return null;
		}

		@Override
		protected void onPostExecute(CommonResultInfo resultInfo) {
			if (resultInfo == null) {
				showToast(R.string.neterror);
			} else {
				// Result 1 means success: two broadcasts tell other screens to refresh the atlas
				// and reset the camera popup, and the activity closes. Any other result shows the
				// server message and keeps the screen open so the user can retry.
				if (resultInfo.getResult() == 1) {
					showToast(resultInfo.getMsg());
					Intent intent = new Intent("com.jalrarix.bbs.action.refreshatlas");
					sendBroadcast(intent);
					Intent intent1 = new Intent("com.jalrarix.bbs.action.reset_camera_popuwindow");
					sendBroadcast(intent1);
					finish();
				} else {
					showToast(resultInfo.getMsg());
				}
			}
			dismissLoadingDialog();
		}
	}

}
