/*
 * Shows a pull-to-refresh list of service phone numbers, filtered by a category and a typed
 * keyword, and dials a number when its row is tapped. The category list is a static cache on
 * CategoriesActivity. When that cache is empty, GetCategory fills it first, and only then does the
 * first phone load start, so c_id is set before any query. Every load goes through refreshDate or
 * getmoreDate. Each sets the refresh flag on the shared refreshInfo, re-reads the keyword, and
 * starts GetPhones, which reads the c_id and keyword fields while it runs in the background.
 * Picking another category goes through CategoriesActivity and comes back in onActivityResult,
 * which reloads the list.
 */
package com.jalrarix.bbs.ui.square;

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
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.CategoryAdapter;
import com.jalrarix.bbs.adapter.ServicePhoneAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Category;
import com.jalrarix.bbs.model.ServicePhone;
import com.jalrarix.bbs.ui.category.CategoriesActivity;
import com.jalrarix.bbs.util.TimeUtil;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.task.BaseListAsyncTask;
import com.jalrarix.core.util.ActivityUtil;
import com.jalrarix.core.util.RefreshInfo;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshBase;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshListView;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * One screen instance owns a single refreshInfo and listAdapter, and every GetPhones task it
 * starts shares them.
 */
public class ServicePhoneActivity extends BaseCommonActivity {
    private BBSApplication                 hfbbs;
    private InputMethodManager             imm;

    private Button                         top_back_btn;
    private TextView                       top_nav_title;

    private RefreshInfo                    refreshInfo;
    private PullToRefreshListView          listView;
    private ServicePhoneAdapter            listAdapter;
    private View                           category_layout;
    private TextView                       category_selector;
    private EditText                       keyword_edt;
    private int                            avgpage = 20;
    /**
     * Category id sent with each phone query. It is set from the first cached category, from the
     * GetCategory result, or from the category the picker returns.
     */
    private String                         c_id;
    /**
     * Trimmed search text. It is re-read from keyword_edt on every load, so each query uses the
     * field's content at the moment the load starts.
     */
    private String                         keyword;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the startActivityForResult call in the category_layout click
        // handler. Only result code 1 changes the filter; any other result leaves c_id and the
        // label as they were.
        if (requestCode == 1) {
            if (resultCode == 1) {
                // The returned intent must carry a Serializable Category under "categorySelected".
                // After c_id and the label are updated, the list is reloaded with the new filter.
                Category cate = (Category) data.getSerializableExtra("categorySelected");
                c_id = cate.getcId();
                category_selector.setText(cate.getcName());
                refreshDate();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // servicePhoneSelectedPositon is a static field, so its value outlives this screen.
        // Zeroing it before closing means a later visit does not start with the value left from
        // this one.
        CategoryAdapter.servicePhoneSelectedPositon = 0;
        super.finish();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalrarix.core.activity.BaseCommonActivity#preparedCreate(android.os.Bundle)
     */
    @Override
    protected void preparedCreate(Bundle savedInstanceState) {
        setContentView(R.layout.service_phone);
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
        top_nav_title.setText("便民电话");
        refreshInfo = new RefreshInfo();
        listView = (PullToRefreshListView) findViewById(R.id.phone_list);

        listAdapter = new ServicePhoneAdapter(this);
        listView.setAdapter(listAdapter);

        // A header pull reloads from the start and a footer pull asks for more. Both paths re-read
        // the keyword before loading.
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
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Looks up the tapped ServicePhone by its position and passes its number to
                // ActivityUtil.toDial, with a single space as the third argument.
                String telstr = ((ServicePhone) (listAdapter.getItem(position))).getPhoneNo();
                ActivityUtil.toDial(ServicePhoneActivity.this, telstr, " ");
            }
        });

        category_layout = (View) findViewById(R.id.category_layout);
        category_selector = (TextView) findViewById(R.id.category_selector);
        keyword_edt = (EditText) findViewById(R.id.keyword_edt);
        // Empty or null cache: the label says it is loading, and GetCategory fetches the
        // categories and starts the first phone load itself. Filled cache: the first category is
        // used straight away. In both cases no phone query runs before c_id is assigned.
        if (CategoriesActivity.phoneCates == null || CategoriesActivity.phoneCates.size() <= 0) {
            category_selector.setText("加载分类...");
            new GetCategory().execute(true);
        } else {
            c_id = CategoriesActivity.phoneCates.get(0).getcId();
            category_selector.setText(CategoriesActivity.phoneCates.get(0).getcName());
            refreshDate();
        }
        category_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker is started with request code 1, which onActivityResult checks, and
                // the "module" extra set to "service_phone".
                Intent intent = new Intent(ServicePhoneActivity.this, CategoriesActivity.class);
                intent.putExtra("module", "service_phone");
                startActivityForResult(intent, 1);
            }
        });

        // Any editor action reloads the list and hides the soft keyboard. Returning false leaves
        // the action unconsumed, so the default handling still runs.
        keyword_edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                refreshDate();
                imm.hideSoftInputFromWindow(keyword_edt.getWindowToken(), 0);
                return false;
            }
        });

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalrarix.core.activity.BaseCommonActivity#initView()
     */
    @Override
    protected void initView() {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalrarix.core.activity.BaseCommonActivity#initData()
     */
    @Override
    protected void initData() {

    }

    /**
     * Sets refresh to true, then starts a GetPhones task. The task reads the flag and
     * refreshInfo.page through listRefresh.
     */
    private void refreshDate() {
        refreshInfo.refresh = true;
        keyword = keyword_edt.getText().toString().trim();
        new GetPhones(this, listView, refreshInfo, listAdapter).execute();
    }

    /**
     * Same as refreshDate, except that refresh is set to false for a footer load. Because both
     * methods share one refreshInfo, the flag holds whichever load was started last.
     */
    private void getmoreDate() {
        refreshInfo.refresh = false;
        keyword = keyword_edt.getText().toString().trim();
        new GetPhones(this, listView, refreshInfo, listAdapter).execute();
    }

    private class GetPhones extends BaseListAsyncTask<ServicePhone> {

        public GetPhones(Context context, PullToRefreshListView listView, RefreshInfo listRefresh,
                BaseListAdapter<ServicePhone> adapter) {
            super(context, listView, listRefresh, adapter);

        }

        @Override
        protected void onAfterRefresh(List<ServicePhone> results) {
            // A null result means one of the caught exceptions occurred, so the list is emptied
            // and an error toast is shown. Otherwise the adapter contents are replaced by results,
            // and the same clear-and-add runs for footer loads as well.
            if (results == null) {
                Toast.makeText(ServicePhoneActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
                listAdapter.clear();
                listAdapter.notifyDataSetChanged();
            } else {
                listAdapter.clear();
                listAdapter.addAll(results);
                listAdapter.notifyDataSetChanged();
            }
            listView.setVisibility(View.VISIBLE);
            // Shows the list and stamps the pull header with the current time as formatted by
            // TimeUtil.
            listView.onRefreshComplete(TimeUtil.toDateAndTime(new Date().getTime()));
            // The base class runs last, so it sees the adapter after it has been updated.
            super.onAfterRefresh(results);
        }

        @Override
        public List<ServicePhone> onDoInBackgroup() throws NetworkUnavailableException, HtppApiException, HttpParseException {
            try {
                // The API page is one less than refreshInfo.page; for example, page 1 is sent as
                // 0. ClientProtocolException, JSONException and IOException are printed and turned
                // into null. The three declared exceptions pass up to BaseListAsyncTask.
                return hfbbs.getApi().getServicePhoneList(c_id, keyword, listRefresh.page - 1);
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

    private class GetCategory extends AsyncTask<Boolean, Void, List<Category>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Category> doInBackground(Boolean... params) {
            List<Category> cList = null;
            try {

                // Any exception is printed and leaves cList null. onPostExecute treats null and an
                // empty list the same way.
                cList = hfbbs.getApi().getServicePhoneCategories();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cList;
        }

        @Override
        protected void onPostExecute(List<Category> result) {
            if (result == null || result.isEmpty()) {
                Toast.makeText(ServicePhoneActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
            } else {
                // Stores the fetched list in the static cache so later visits skip this request.
                // It then selects the first category and starts the first phone load.
                CategoriesActivity.phoneCates = result;
                c_id = CategoriesActivity.phoneCates.get(0).getcId();
                category_selector.setText(CategoriesActivity.phoneCates.get(0).getcName());
                refreshDate();
            }
            super.onPostExecute(result);
        }
    }

}
