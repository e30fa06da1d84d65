/*
 * Lists the categories of one module, chosen by the module extra, and returns the picked one to
 * the caller. The same module string picks the title, the API call in GetCategory, the static list
 * that caches the result and the static selection index in CategoryAdapter. Pull-down and pull-up
 * both run GetCategory, with refreshInfo.refresh set to true or false. On success the adapter's
 * rows are replaced and the module's static list is updated. Tapping a row sets result code 1 with
 * the category in the categorySelected extra and finishes.
 */
package com.jalrarix.bbs.ui.category;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.CategoryAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Category;
import com.jalrarix.bbs.ui.preferential.PreferentialActivity;
import com.jalrarix.bbs.ui.square.FleaMarketActivity;
import com.jalrarix.bbs.ui.square.ServicePhoneActivity;
import com.jalrarix.bbs.util.TimeUtil;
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
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CategoriesActivity extends BaseCommonActivity {
    private PullToRefreshListView listView;
    private CategoryAdapter listAdapter;
    private Button top_back_btn;
    private TextView top_nav_title;
    private int avgpage = 20;
    private BBSApplication hfbbs;
    /**
     * 模块：flea表示跳蚤;service_phone表示商家电话;prefrential表示优惠信息;
     */
    private String module;
    /**
     * Shared with each GetCategory task. Its refresh flag tells the base list task whether a load
     * is a refresh or a load of more rows.
     */
    private RefreshInfo refreshInfo;

    /**
     * 跳蚤分类
     */
    public static List<Category> fleaCates;
    /**
     * 商户分类
     */
    public static List<Category> phoneCates;
    
    /**
     * 优惠信息分类
     */
    public static List<Category> prefrentialCates;

    /**
     * @see com.jalrarix.core.activity.BaseCommonActivity#preparedCreate(android.os.Bundle)
     */
    @Override
    protected void preparedCreate(Bundle savedInstanceState) {
        setContentView(R.layout.category);
        hfbbs = (BBSApplication) getApplication();
        module = getIntent().getStringExtra("module");
        top_back_btn = (Button) findViewById(R.id.top_back_btn);
        top_back_btn.setVisibility(View.VISIBLE);
        top_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        top_nav_title = (TextView) findViewById(R.id.top_nav_title);
        // Any other or missing module gets the generic title, and GetCategory then returns no
        // list.
        if ("service_phone".equals(module)) {
            top_nav_title.setText("电话分类");
        } else if ("flea".equals(module)) {
            top_nav_title.setText("跳蚤分类");
        } else if ("prefrential".equals(module)) {
            top_nav_title.setText("优惠分类");
        } else {
            top_nav_title.setText("分类");
        }

        listView = (PullToRefreshListView) findViewById(R.id.cate_list);
        refreshInfo = new RefreshInfo();
        listAdapter = new CategoryAdapter(this, module);
        listView.setAdapter(listAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onHeaderRefresh() {
                refreshData();
            }

            @Override
            public void onFooterRefresh() {
                getMoreData();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                Intent intent = null;
                if ("service_phone".equals(module)) {
                    // The position is stored in a static field of CategoryAdapter, so it is shared
                    // with every user of that class rather than held by this instance.
                    CategoryAdapter.servicePhoneSelectedPositon = position;
                    intent = new Intent(CategoriesActivity.this, ServicePhoneActivity.class);

                } else if ("flea".equals(module)) {
                    CategoryAdapter.fleaSelectedPositon = position;
                    intent = new Intent(CategoriesActivity.this, FleaMarketActivity.class);

                } else if ("prefrential".equals(module)) {
                    CategoryAdapter.preferentailSelectedPositon = position;
                    intent = new Intent(CategoriesActivity.this, PreferentialActivity.class);

                }
                // The row object is cast to Serializable for the extra. Result code 1 and this
                // intent go back to the activity that started this one for a result.
                intent.putExtra("categorySelected", (Serializable) listAdapter.getItem(position));
                setResult(1, intent);
                finish();
            }
        });
        // The first load starts as soon as the views are set up.
        refreshData();
    }

    /**
     * @see com.jalrarix.core.activity.BaseCommonActivity#initView()
     */
    @Override
    protected void initView() {

    }

    /**
     * @see com.jalrarix.core.activity.BaseCommonActivity#initData()
     */
    @Override
    protected void initData() {

    }

    private void refreshData() {
        refreshInfo.refresh = true;
        new GetCategory(CategoriesActivity.this, listView, refreshInfo, listAdapter).execute();
    }

    private void getMoreData() {
        // Both loaders start a new task; only the flag differs.
        refreshInfo.refresh = false;
        new GetCategory(CategoriesActivity.this, listView, refreshInfo, listAdapter).execute();
    }

    private class GetCategory extends BaseListAsyncTask<Category> {

        public GetCategory(Context context, PullToRefreshListView listView, RefreshInfo listRefresh,
                BaseListAdapter adapter) {
            super(context, listView, listRefresh, adapter);
        }

        @Override
        protected void onAfterRefresh(List<Category> list) {
            // A null list means the API call failed or the module is unknown. A toast is shown and
            // the list keeps its current rows.
            if (list == null) {
                Toast.makeText(CategoriesActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
            }
            else {
                // The result is kept in the module's public static list, so other classes can
                // still read it after this activity finishes.
                if ("service_phone".equals(module)) {
                    phoneCates = list;
                } else if ("flea".equals(module)) {
                    fleaCates = list;
                } else if ("prefrential".equals(module)) {
                    prefrentialCates = list;
                }
                // Clear then addAll replaces the rows even for a footer request, so loading more
                // shows only the newest result.
                listAdapter.clear();
                listAdapter.addAll(list);
                listAdapter.notifyDataSetChanged();
            }
            // Stops the pull indicator with the current time as its label on both success and
            // failure, before the base class handles the list.
            listView.onRefreshComplete(TimeUtil.toDateAndTime(new Date().getTime()));
            super.onAfterRefresh(list);
        }


        /**
         * Runs in the background through the base task. NetworkUnavailableException,
         * HtppApiException and HttpParseException are passed on to it rather than caught here.
         */
        @Override
        public List<Category> onDoInBackgroup() throws NetworkUnavailableException, HtppApiException, HttpParseException {
            try {
                // Flea and preferential requests pass 0 as their argument, while the service phone
                // request takes none.
                if ("service_phone".equals(module)) {
                    return hfbbs.getApi().getServicePhoneCategories();
                } else if ("flea".equals(module)) {
                    return hfbbs.getApi().getFleadMarketCategories(0);
                } else if ("prefrential".equals(module)) {
                    return hfbbs.getApi().getPreferentialCategories(0);
                }
            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // Reached for an unknown module or after a caught ClientProtocolException,
            // JSONException or IOException. The null result leads to the error toast.
            return null;
        }
    }
}
