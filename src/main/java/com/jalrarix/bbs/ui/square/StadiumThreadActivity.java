/*
 * Shows a pull-to-refresh list of forum threads of type "sport" and opens a thread in PostActivity
 * when it is tapped. It reuses the local_discount layout and hides that layout's category and
 * search toolbar, because no filter applies. Loads go through refreshDate or getmoreDate, which
 * set the refresh flag on the shared refreshInfo and start GetThread. GetThread fetches the page
 * and replaces the adapter contents. Opening a thread is gated by comparing the current user's
 * power with the thread's power.
 */
package com.jalrarix.bbs.ui.square;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.ThreadAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Thread;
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

public class StadiumThreadActivity extends BaseCommonActivity{
	private BBSApplication        hfbbs;
	private Button                top_back_btn;
	private TextView              top_nav_title;
	private View                  cate_search_toolbar;
	private RefreshInfo           refreshInfo;
	private PullToRefreshListView focuslist;
	private ThreadAdapter         listAdapter;
	private int            avgpage = 20;
	
	/* (non-Javadoc)
	 * @see com.jalrarix.core.activity.BaseCommonActivity#preparedCreate(android.os.Bundle)
	 */
	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		// Reuses the local_discount layout, so the list is found under the id flea_list.
		setContentView(R.layout.local_discount);
		hfbbs = (BBSApplication) getApplication();
        refreshInfo = new RefreshInfo();
        top_back_btn = (Button) findViewById(R.id.top_back_btn);
        top_back_btn.setVisibility(View.VISIBLE);
        top_back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        top_nav_title = (TextView) findViewById(R.id.top_nav_title);
        top_nav_title.setText("体育场馆");
        cate_search_toolbar=findViewById(R.id.cate_search_toolbar);
        // Hides the toolbar, since this list uses no category or keyword.
        cate_search_toolbar.setVisibility(View.GONE);
        focuslist = (PullToRefreshListView) findViewById(R.id.flea_list);
        listAdapter = new ThreadAdapter(this);
        focuslist.setAdapter(listAdapter);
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
        // Each thread row is checked against the current user before it opens.
        focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int postion, long id) {
                // A thread opens only when the user's power is at least the thread's power. For
                // example, a user at 10 and a thread at 20 gives a toast, while equal values open
                // the thread. The thread is passed as a Serializable extra named "thread".
                if (hfbbs.getCurrentUser().getPower() >= ((Thread) listAdapter.getItem(postion)).getPower()) {
                    Intent intent = new Intent(StadiumThreadActivity.this, PostActivity.class);
                    intent.putExtra("thread", (Serializable) listAdapter.getItem(postion));
                    startActivity(intent);
                } else {
                    Toast.makeText(StadiumThreadActivity.this, "您的阅读权限不够", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Starts the first load as soon as the screen is created.
        refreshDate();
	}

	/* (non-Javadoc)
	 * @see com.jalrarix.core.activity.BaseCommonActivity#initView()
	 */
	@Override
	protected void initView() {

	}

	/* (non-Javadoc)
	 * @see com.jalrarix.core.activity.BaseCommonActivity#initData()
	 */
	@Override
	protected void initData() {

	}
	
	/**
	 * Sets refresh to true for a header reload before starting GetThread, which reads refreshInfo
	 * through listRefresh.
	 */
	private void refreshDate() {
        refreshInfo.refresh = true;
        new GetThread(this, focuslist, refreshInfo, listAdapter).execute();
    }

    /**
     * Sets refresh to false for a footer load, sharing the same refreshInfo as refreshDate.
     */
    private void getmoreDate() {
        refreshInfo.refresh = false;
        new GetThread(this, focuslist, refreshInfo, listAdapter).execute();
    }
	

    private class GetThread extends BaseListAsyncTask<Thread> {

        public GetThread(Context context, PullToRefreshListView listView, RefreshInfo listRefresh,
                BaseListAdapter<Thread> adapter) {
            super(context, listView, listRefresh, adapter);

        }

        @Override
        protected void onAfterRefresh(List<Thread> results) {
            // On null, only a toast is shown and the rows already in the list stay. A non-null
            // result replaces the adapter contents completely.
            if (results == null) {
                Toast.makeText(StadiumThreadActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
            } else {
                listAdapter.clear();
                listAdapter.addAll(results);
                listAdapter.notifyDataSetChanged();
            }
            // Completing the refresh is left to the base class, which runs after the adapter has
            // been updated.
            super.onAfterRefresh(results);
        }

        @Override
        public List<Thread> onDoInBackgroup() throws NetworkUnavailableException, HtppApiException, HttpParseException {
            try {
                // Asks for threads of type "sport". The page sent is one less than
                // refreshInfo.page, so page 1 becomes 0. Caught exceptions are printed and produce
                // null.
                return hfbbs.getApi().getThreadByType("sport",listRefresh.page - 1);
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
