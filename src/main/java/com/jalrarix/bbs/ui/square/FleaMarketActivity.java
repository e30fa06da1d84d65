/*
 * Lists flea-market threads filtered by a category id and a search keyword, with a category picker
 * and a keyword box. initData sets a starting category, loads threads and fetches the category
 * list. When that list arrives, its first entry becomes the current category and threads are
 * loaded again. Picking a category in CategoriesActivity or submitting the keyword also reloads.
 * c_id and keyword are set on the UI thread before each GetThread starts and are read in its
 * background step. Closing the screen resets the picker's static selected position.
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
import com.jalrarix.bbs.ui.category.CategoriesActivity;
import com.jalrarix.bbs.ui.post.PostActivity;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.adapter.BaseListAdapter;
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
import java.io.Serializable;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class FleaMarketActivity extends BaseCommonActivity {
	private BBSApplication hfbbs;
	private PullToRefreshListView listView;
	private ThreadAdapter listAdapter;

	private RefreshInfo refreshInfo;

	private Button top_back_btn;
	private TextView top_nav_title;
	private View category_layout;
	private TextView category_selector;
	private EditText keyword_edt;
	/**
	 * Category id sent with every thread request. It is replaced by the first fetched category and
	 * by each picker result.
	 */
	private String c_id;
	/**
	 * Trimmed text of the keyword box, captured again each time a thread task is started.
	 */
	private String keyword;
	private InputMethodManager imm;
	private int avgpage = 20;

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
		top_nav_title.setText("跳蚤市场");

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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(FleaMarketActivity.this,
						PostActivity.class);
				intent.putExtra("thread",(Serializable)listAdapter.getItem(position));
				startActivity(intent);
			}
		});

		category_layout = findViewById(R.id.category_layout);
		category_selector = (TextView) findViewById(R.id.category_selector);
		keyword_edt = (EditText) findViewById(R.id.keyword_edt);

		category_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FleaMarketActivity.this,
						CategoriesActivity.class);
				intent.putExtra("module", "flea");
				// Request code 1 is the code onActivityResult checks for when the picker returns.
				startActivityForResult(intent, 1);
			}
		});
		
		keyword_edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, not only a search key, reloads with the current keyword and
				// hides the keyboard. Returning false leaves the action to the default handling as
				// well.
				refreshDate();
				imm.hideSoftInputFromWindow(keyword_edt.getWindowToken(),0);
				return false;
			}
		});

	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {
		 // The starting category id is labelled as all categories. The thread load below uses it,
		 // and refreshCategoryDate later triggers a second load once the first fetched category is
		 // known.
		 c_id="1997";
		 category_selector.setText("全部分类");
		  refreshDate();
		  refreshCategoryDate();
		 
	}

	private void refreshDate() {

		refreshInfo.refresh = true;
		keyword=keyword_edt.getText().toString().trim();
		new GetThread(this, listView, refreshInfo, listAdapter).execute();

	}

	private void getmoreDate() {
		refreshInfo.refresh = false;
		keyword=keyword_edt.getText().toString().trim();
		new GetThread(this, listView, refreshInfo, listAdapter).execute();

	}

	private void refreshCategoryDate() {
		refreshInfo.refresh = true;
		new GetCategory(this).execute();
	}

	private class GetCategory extends BaseListAsyncTask<Category> {

		public GetCategory(Context context) {
			super(context);
		}

		@Override
		protected void onAfterRefresh(List<Category> result) {
			// A null or empty list keeps the starting category and shows a load error. Otherwise
			// the list is stored in the static CategoriesActivity.fleaCates, and entry 0 becomes
			// the current id and label before threads are reloaded.
			if (result == null || result.isEmpty()) {
				Toast.makeText(FleaMarketActivity.this, R.string.load_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				CategoriesActivity.fleaCates = result;
				c_id=CategoriesActivity.fleaCates.get(0).getcId();
				CorePreferences.DEBUG("-----c_id-----"+c_id);
				category_selector.setText(CategoriesActivity.fleaCates.get(0)
						.getcName());
				refreshDate();
			}
			super.onAfterRefresh(result);
		}

		@Override
		public List<Category> onDoInBackgroup()
				throws NetworkUnavailableException, HtppApiException,
				HttpParseException {
			List<Category> items = null;
			try {
				// Any exception from the category call is printed and leaves the result null.
				items = hfbbs.getApi()
						.getFleadMarketCategories((listRefresh.page-1));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return items;
		}

	}

	private class GetThread extends
			BaseListAsyncTask<com.jalrarix.bbs.model.Thread> {

		public GetThread(Context context, PullToRefreshListView listView,
				RefreshInfo listRefresh, BaseListAdapter adapter) {
			super(context, listView, listRefresh, adapter);
		}

		@Override
		protected void onAfterRefresh(
				List<com.jalrarix.bbs.model.Thread> result) {
			// On failure the rows are emptied and a load error is shown. On success the rows are
			// replaced and the adapter is attached here, so the list view has no adapter until the
			// first successful load. Either way the list is made visible before the base class
			// step runs.
			if (result == null) {
				Toast.makeText(FleaMarketActivity.this, R.string.load_error, Toast.LENGTH_SHORT)
						.show();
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
		public List<com.jalrarix.bbs.model.Thread> onDoInBackgroup()
				throws NetworkUnavailableException, HtppApiException,
				HttpParseException {
			List<com.jalrarix.bbs.model.Thread> items = null;
			try {
				// Sends the current category id, the keyword and a page index one below
				// listRefresh.page. Caught exceptions leave the result null.
				items = hfbbs.getApi()
						.getFleadMarketList(c_id, keyword,
								(listRefresh.page - 1));
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return items;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results with both request code 1 and result code 1 are used. The chosen Category
		// arrives as the Serializable extra "categorySelected" and replaces both the id and the
		// shown label.
		if (requestCode == 1 && resultCode == 1) {
			Category cate = (Category) data
					.getSerializableExtra("categorySelected");
			c_id = cate.getcId();
			category_selector.setText(cate.getcName());
			refreshDate();
		}
	}

	@Override
	public void finish() {
		// Resets the picker's static selected position to 0, so a later visit does not start from
		// the last choice.
		CategoryAdapter.fleaSelectedPositon = 0;
		super.finish();
	}

}
