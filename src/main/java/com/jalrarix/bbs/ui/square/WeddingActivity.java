/*
 * Shows a pull-to-refresh list of threads filtered by a category id and a search keyword.
 * refreshDate (pull-down, search action, category change) and getmoreDate (pull-up) set the shared
 * RefreshInfo's refresh flag and re-read the keyword, then start a GetThread. GetThread calls
 * getWeddingList in the background with c_id, keyword and a page index. Its onAfterRefresh
 * replaces the adapter contents. The category is chosen in CategoriesActivity, started for result
 * with request code 1. The fields c_id and keyword are written on the UI thread before each task
 * and read by it in the background.
 */
package com.jalrarix.bbs.ui.square;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.CategoryAdapter;
import com.jalrarix.bbs.adapter.ThreadAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Category;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.ui.category.CategoriesActivity;
import com.jalrarix.bbs.ui.post.PostActivity;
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
import java.io.Serializable;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class WeddingActivity extends BaseCommonActivity {

	private Button top_back_btn;
	private TextView top_nav_title;
	private View category_layout;
	/**
	 * Used only to close the soft keyboard after a search is submitted.
	 */
	private InputMethodManager imm;

	private TextView category_selector;

	private EditText keyword_edt;
	private BBSApplication hfbbs;

	private PullToRefreshListView listView;

	/**
	 * One instance is shared by every GetThread; refresh tells a reload from a load-more, and page
	 * is read as listRefresh.page in onDoInBackgroup.
	 */
	private RefreshInfo refreshInfo;

	private int avgpage = 20;

	private ThreadAdapter listAdapter;
	/**
	 * Read by the background task, so each is set before execute is called.
	 */
	private String c_id;
	private String keyword;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.flea_market);
		hfbbs = (BBSApplication) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText("婚庆宝");

		listView = (PullToRefreshListView) findViewById(R.id.flea_list);
		refreshInfo = new RefreshInfo();
		listAdapter = new ThreadAdapter(this);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onHeaderRefresh() {
				refreshDate();
			}

			@Override
			public void onFooterRefresh() {
				getmoreDate();

			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(WeddingActivity.this, PostActivity.class);
				// The adapter item is cast to Serializable to travel as the "thread" extra to
				// PostActivity.
				intent.putExtra("thread", (Serializable) listAdapter.getItem(position));
				startActivity(intent);

			}
		});
		category_layout = findViewById(R.id.category_layout);
		category_selector = (TextView) findViewById(R.id.category_selector);
		keyword_edt = (EditText) findViewById(R.id.keyword_edt);
		category_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WeddingActivity.this, CategoriesActivity.class);
				intent.putExtra("module", "flea");
				// Request code 1 is what onActivityResult checks for.
				startActivityForResult(intent, 1);
			}
		});
		keyword_edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Every editor action, not only the search key, triggers a refresh; returning
				// false leaves the default handling of the action in place.
				refreshDate();
				imm.hideSoftInputFromWindow(keyword_edt.getWindowToken(), 0);
				return false;
			}
		});

	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {
		// Relies on category_selector having been bound in preparedCreate; this default id is
		// paired with the all-categories label until a category is picked.
		c_id="1997";
		category_selector.setText("全部分类");
		refreshDate();
	}

	private void refreshDate() {

		refreshInfo.refresh = true;
		// Trimmed, so a keyword of only spaces is sent as an empty string.
		keyword = keyword_edt.getText().toString().trim();
		new GetThread(this, listView, refreshInfo, listAdapter).execute();

	}

	private void getmoreDate() {

		refreshInfo.refresh = false;
		keyword = keyword_edt.getText().toString().trim();
		new GetThread(this, listView, refreshInfo, listAdapter).execute();

	}

	private class GetThread extends BaseListAsyncTask<Thread> {

		public GetThread(Context context, PullToRefreshListView refreshListView, RefreshInfo listRefresh,
				BaseListAdapter listAdapter) {
			super(context, refreshListView, listRefresh, listAdapter);

		}

		/**
		 * A null result shows the load error toast and empties the list; otherwise the contents
		 * are replaced wholesale and the adapter is set on the list again. The list is made
		 * visible in both cases.
		 */
		@Override
		protected void onAfterRefresh(List<Thread> result) {

			if (result == null) {
				Toast.makeText(WeddingActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
				listAdapter.clear();
				listAdapter.notifyDataSetChanged();
			} else {

				listAdapter.clear();
				listAdapter.addAll(result);
				listView.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();

			}

			listView.setVisibility(View.VISIBLE);

			super.onAfterRefresh(result);
		}

		@Override
		public List<Thread> onDoInBackgroup() throws NetworkUnavailableException, HtppApiException, HttpParseException {
			try {

				// The page is sent one lower, so page 1 goes to the API as 0.
				return hfbbs.getApi().getWeddingList(c_id, keyword, listRefresh.page - 1);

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {

			// Only result code 1 changes the category; any other result leaves c_id and the list
			// as they were. data is assumed to carry a Category under "categorySelected".
			if (resultCode == 1) {
				Category cate = (Category) data.getSerializableExtra("categorySelected");
				c_id = cate.getcId();
				category_selector.setText(cate.getcName());
				refreshDate();
			}

		}
	}

	@Override
	public void finish() {
		// Resets the static CategoryAdapter.fleaSelectedPositon to 0 before closing, so the value
		// this screen leaves in it does not outlive the screen.
		CategoryAdapter.fleaSelectedPositon = 0;
		super.finish();
	}

}
