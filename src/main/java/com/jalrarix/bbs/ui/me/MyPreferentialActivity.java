/*
 * Lists the user's PreferentialShop entries with pull-to-refresh, opens an entry's detail on tap
 * and lets a long press remove it. Setup is split across three hooks. preparedCreate sets the
 * layout and application; initView finds views and creates the adapter and RefreshInfo; initData
 * wires the listeners and starts the first load, so it depends on initView having run.
 * GetPreferentialShop replaces the adapter contents with each fetched page, and DeleteFav reloads
 * the list after every attempt.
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.PreferentialAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.PreferentialShop;
import com.jalrarix.bbs.model.ResultDataInfo;
import com.jalrarix.bbs.ui.preferential.PreferentialDetailActivity;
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

public class MyPreferentialActivity extends BaseCommonActivity {
	private PullToRefreshListView focuslist;
	private BBSApplication hfbbs;
	private PreferentialAdapter listAdapter; 
	private RefreshInfo refreshInfo;
	private TextView title;
	private Button top_back_btn;
	/**
	 * The single long-press option. The click handler ignores which, so choosing it always runs
	 * DeleteFav.
	 */
	private String[] items = {"取消收藏"};

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.my_preferential);
		// Only the layout and application are set here; views are looked up in initView.
		hfbbs=(BBSApplication)getApplication();
	}
	@Override
	protected void initView() {
		title=(TextView)findViewById(R.id.top_nav_title);
  		title.setText("我的优惠");
        top_back_btn=(Button)findViewById(R.id.top_back_btn);
   		top_back_btn.setVisibility(View.VISIBLE);
 		top_back_btn.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {
 				finish();
 			}
 		});
        // focuslist, refreshInfo and listAdapter are created here and used by initData's listeners
        // and first refresh, so they must exist before initData runs.
        focuslist=(PullToRefreshListView)findViewById(R.id.focus_list);
        refreshInfo=new RefreshInfo();
        listAdapter = new PreferentialAdapter(this);
		focuslist.setAdapter(listAdapter);
	}
	
	
	@Override
	protected void initData() {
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
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				Intent intent=new Intent(MyPreferentialActivity.this,PreferentialDetailActivity.class);
				// Only the entry's s_id is passed to the detail screen, under the key pref_s_id.
				intent.putExtra("pref_s_id", ((PreferentialShop) listAdapter.getItem(position)).getS_id());
				startActivity(intent);
			}
		});
		focuslist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
				// Walks up to the outermost parent activity, as this screen can be hosted inside
				// another, and builds the dialog there.
				Activity owner = MyPreferentialActivity.this;
				while(owner.getParent() != null){
					owner = owner.getParent();
				}
				AlertDialog dialog = new AlertDialog.Builder(owner).setTitle("操作").setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row is looked up when the option is picked, and its s_id is sent to
						// the server.
						new DeleteFav().execute(((PreferentialShop) listAdapter.getItem(position)).getS_id());
					}
				}).create();
				dialog.show();
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});
		// The first load starts after the listeners are attached.
		refreshDate();
	}
	
	private class GetPreferentialShop extends BaseListAsyncTask<PreferentialShop> {

		public GetPreferentialShop(Context context, PullToRefreshListView listView,
				RefreshInfo listRefresh, BaseListAdapter adapter) {
			super(context, listView, listRefresh, adapter);
		}

		@Override
		protected void onAfterRefresh(List<PreferentialShop> list) {
			// Null means the fetch failed, so the old rows stay and a load-error toast is shown.
			// Otherwise the fetched list replaces the adapter contents, and the base class runs in
			// both cases.
			if (list == null) {
				Toast.makeText(MyPreferentialActivity.this, R.string.load_error,Toast.LENGTH_SHORT).show();
			} else {
				listAdapter.clear();
				listAdapter.addAll(list);
				listAdapter.notifyDataSetChanged();
			}
			super.onAfterRefresh(list);
		}

		@Override
		public List<PreferentialShop> onDoInBackgroup()
				throws NetworkUnavailableException, HtppApiException,HttpParseException {
			try {
				// No uid is passed here, only the page index as page minus one, so page 1 requests
				// index 0.
				return hfbbs.getApi().getMyPreferentialList(listRefresh.page-1);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Client protocol, JSON and I/O errors are logged and become null, reported by
			// onAfterRefresh as a load error.
			return null;
		}
	}

	private void refreshDate() {
		// true marks a header refresh; getmoreDate sets false on the same RefreshInfo.
		refreshInfo.refresh = true;
		new GetPreferentialShop(this,focuslist, refreshInfo,listAdapter).execute();
	}

	private void getmoreDate() {
		refreshInfo.refresh = false;
		new GetPreferentialShop(this,focuslist, refreshInfo,listAdapter).execute();
	}
	
	/**
	 * Sends one entry's s_id to the server and returns the server's result object for
	 * onPostExecute to report.
	 */
	private class DeleteFav extends AsyncTask<String, Void, ResultDataInfo<String>> {
	
		@Override
		protected ResultDataInfo<String> doInBackground(String... params) {
			try {
				// The call passes 0 as its first argument along with the s_id. Only ParseException
				// is caught, and it turns into null.
				return hfbbs.getApi().favPreferential(0, params[0]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ResultDataInfo<String> result) {
			// null means the call failed locally, and a result of 1 is success. Any other result
			// shows the fail string followed by the server's getMsg() text.
			if (result == null) {
				showToast(R.string.neterror);
			} else if (result.getResult() == 1) {
				showToast(R.string.fav_cancel_succ);
			} else {
				showToast(getResources().getString(R.string.fav_cancel_fail) + result.getMsg());
			}
			// Reloads whatever the outcome, so the list matches the server.
			refreshDate();
		}
	}
}
