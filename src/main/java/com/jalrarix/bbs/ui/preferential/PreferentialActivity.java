/*
 * Shows a pull-to-refresh list of discount shops filtered by a category id and a search keyword,
 * and opens PreferentialDetailActivity for a tapped row. The category list is cached in the static
 * CategoriesActivity.prefrentialCates; when it is empty, GetCategory loads it first and makes its
 * first entry the filter. Header refresh, footer load-more, a keyboard action and a returned
 * category choice all start a GetPreferentialShop task that shares refreshInfo with the list view.
 * finish resets a static selection index in CategoryAdapter.
 */
package com.jalrarix.bbs.ui.preferential;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.CategoryAdapter;
import com.jalrarix.bbs.adapter.PreferentialAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Category;
import com.jalrarix.bbs.model.PreferentialShop;
import com.jalrarix.bbs.model.User;
import com.jalrarix.bbs.ui.category.CategoriesActivity;
import com.jalrarix.bbs.ui.post.QuickPostActivity;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.task.BaseListAsyncTask;
import com.jalrarix.core.util.RefreshInfo;
import com.jalrarix.core.util.ViewUtil;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshBase;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshListView;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PreferentialActivity extends BaseCommonActivity {

	private Button top_back_btn;
	private BBSApplication hfbbs;
	private User user;
	private TextView title;
	private ImageView user_icon;
	private ImageView user_arrow;
	private PullToRefreshListView focuslist;
	private RefreshInfo refreshInfo;
	private PreferentialAdapter listAdapter;
	private Button write_btn;
	private InputMethodManager imm;
	/**
	 * Page size constant; not passed to any request shown here.
	 */
	private int avgpage = 20;
	private View category_layout;
	private TextView category_selector;
	/**
	 * Current category filter, sent with every shop request; it stays null until a category is
	 * taken from the cache or a category result.
	 */
	private String c_id;
	private String keyword;
	private EditText keyword_edt;
	
	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.preferential);
		hfbbs = (BBSApplication) mApplication;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		refreshInfo = new RefreshInfo();
		listAdapter = new PreferentialAdapter(this);
		focuslist.setAdapter(listAdapter);
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Intent intent = new Intent(PreferentialActivity.this,
						PreferentialDetailActivity.class);
				// The shop's s_id travels under "pref_s_id", the key PreferentialDetailActivity
				// reads in its own preparedCreate.
				intent.putExtra("pref_s_id", ((PreferentialShop) listAdapter
						.getItem(position)).getS_id());
				startActivity(intent);
			}
		});
		category_layout=findViewById(R.id.category_layout);
		category_selector=(TextView) findViewById(R.id.category_selector);
		keyword_edt=(EditText) findViewById(R.id.keyword_edt);
		// Reuses categories cached by an earlier load, so the category request only runs when the
		// cache is null or empty.
		if(CategoriesActivity.prefrentialCates!=null&&CategoriesActivity.prefrentialCates.size()>0){
			c_id=CategoriesActivity.prefrentialCates.get(0).getcId();
			category_selector.setText(CategoriesActivity.prefrentialCates.get(0).getcName());
			refreshDate();
		}else{
			category_selector.setText("加载分类...");
			refreshCategoryDate();
		}
		
		category_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PreferentialActivity.this,
						CategoriesActivity.class);
				intent.putExtra("module", "prefrential");
				// Request code 1 must match the check in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});
		keyword_edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
					// Every editor action triggers a search, whatever actionId is, because the
					// keyword is re-read from keyword_edt inside the task.
					refreshDate();
					imm.hideSoftInputFromWindow(keyword_edt.getWindowToken(), 0);
				// Returning false leaves the action unconsumed, so the default handling for it
				// still runs.
				return false;
			}
		});
		// Runs in both branches above, so when categories are still loading, a request also goes
		// out with c_id as it stands at that moment.
		refreshDate();
	}

	public void initTitle() {
		// When the application reports a ready session, shows the current user's name with the
		// user icon; otherwise shows the app name and hides both user images.
		if (hfbbs.isReady()) {
			user = hfbbs.getCurrentUser();
			title.setText(user.getUsername());
			user_icon.setVisibility(View.VISIBLE);

		} else {
			title.setText(R.string.app_name);
			user_icon.setVisibility(View.GONE);
			user_arrow.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initView() {
		user_icon = (ImageView) findViewById(R.id.user_icon);
		user_arrow = (ImageView) findViewById(R.id.user_arrow);
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setBackgroundResource(R.drawable.button_back);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title = (TextView) findViewById(R.id.title);
		user_icon = (ImageView) findViewById(R.id.user_icon);
		user_arrow = (ImageView) findViewById(R.id.user_arrow);
		write_btn = (Button) findViewById(R.id.write_btn);
		write_btn.setVisibility(View.GONE);
		write_btn.setBackgroundResource(R.drawable.write_btn);
		write_btn.setText(null);

		write_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A user in group 8 whose ismobile flag is not 1 gets the inactive-user toast
				// instead of the post screen; a null user goes straight to posting.
				if (user != null && user.getGroupid() == 8
						&& user.getIsmobile() != 1)
					Toast.makeText(PreferentialActivity.this,
							R.string.user_inactive_text, Toast.LENGTH_SHORT)
							.show();
				else {
					Intent intent = new Intent(PreferentialActivity.this,
							QuickPostActivity.class);
					startActivity(intent);
				}
			}
		});

		// initTitle uses title and user_icon, so it may only run after those views are looked up
		// above.
		if (hfbbs.getAutoLogin()) {
			initTitle();
		}

	}

	@Override
	protected void initData() {
		// Header pull reloads from the start and footer pull asks for the next page; both go
		// through refreshInfo.refresh.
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

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from CategoriesActivity means a category was chosen; it comes back as a
		// serialized Category under "categorySelected". Other results leave the filter unchanged.
		if (requestCode == 1 && resultCode == 1) {
			Category cate = (Category) data
					.getSerializableExtra("categorySelected");
			c_id = cate.getcId();
			category_selector.setText(cate.getcName());
			refreshDate();
		}
	}

	private void refreshDate() {
		// The refresh flag tells BaseListAsyncTask and ViewUtil whether this load starts over or
		// appends a page.
		refreshInfo.refresh = true;
		new GetPreferentialShop(this, focuslist, refreshInfo, listAdapter)
				.execute();
	}

	private void getmoreDate() {
		refreshInfo.refresh = false;
		new GetPreferentialShop(this, focuslist, refreshInfo, listAdapter)
				.execute();
	}
	
	private void refreshCategoryDate() {
		refreshInfo.refresh = true;
		new GetCategory(this).execute();
	}

	private class GetPreferentialShop extends
			BaseListAsyncTask<PreferentialShop> {

		public GetPreferentialShop(Context context,
				PullToRefreshListView listView, RefreshInfo listRefresh,
				BaseListAdapter adapter) {
			super(context, listView, listRefresh, adapter);
		}

		@Override
		protected void onAfterRefresh(List<PreferentialShop> list) {
			if (list == null) {
				Toast.makeText(PreferentialActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				listAdapter.clear();
				listAdapter.addAll(list);
				ViewUtil.onListDataComplete(context, list, refreshInfo,
						listAdapter, focuslist);
				listAdapter.notifyDataSetChanged();
			}
			super.onAfterRefresh(list);
		}
		
		@Override
		public List<PreferentialShop> onDoInBackgroup()
				throws NetworkUnavailableException, HtppApiException,
				HttpParseException {
			try {
				// The keyword is read at request time, so load-more pages use whatever text is in
				// the box then, not the text of the first search.
				keyword=keyword_edt.getText().toString().trim();
				// The API page is zero-based while refreshInfo counts from one, e.g. page 1 is
				// requested as 0.
				return hfbbs.getApi().getPreferentialList(c_id,keyword,
						listRefresh.page - 1);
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

	private class GetCategory extends BaseListAsyncTask<Category> {

		public GetCategory(Context context) {
			super(context);
		}

		@Override
		protected void onAfterRefresh(List<Category> list) {
			if (list == null) {
				Toast.makeText(PreferentialActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else if (list.size() > 0) {
				CategoriesActivity.prefrentialCates = list;
				c_id=CategoriesActivity.prefrentialCates.get(0).getcId();
				category_selector.setText(CategoriesActivity.prefrentialCates.get(0).getcName());
				refreshDate();
			}
			super.onAfterRefresh(list);
		}

		@Override
		public List<Category> onDoInBackgroup()
				throws NetworkUnavailableException, HtppApiException,
				HttpParseException {
			List<Category> llist;
			try {
				// Any exception is turned into a null result so onAfterRefresh can show the error
				// toast.
				llist = hfbbs.getApi().getPreferentialCategories(0);
			} catch (Exception e) {
				e.printStackTrace();
				llist = null;
			}
			return llist;
		}
	}
	
	private class Logout extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return hfbbs.getApi().clientLogout(hfbbs.getCurrentUser()
					.getUid());
		}

		@Override
		protected void onPostExecute(String res) {
			if ("1".equals(res))
				CorePreferences.DEBUG("clientLogout success!");
			else
				CorePreferences.ERROR("clientLogout fail!");
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back without key repeat goes through the overridden finish, so the static reset also
        // runs; the method returns false for every key and does not call the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0)
          finish();
        return false;
    }
	
	@Override
	public void finish() {
		// The category selection index is static, so it is put back to the first entry before this
		// screen closes.
		CategoryAdapter.preferentailSelectedPositon=0;
		super.finish();
	}

}
