package com.jalrarix.bbs.ui.thread;

import com.jalrarix.bbs.api.HttpApi;
import com.jalrarix.bbs.model.Thread;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * 版块的置顶贴（ThreadsActivity 的标签页）
 */
public class TopThreadActivity extends ThreadlistActivity {

	/**
	 * Same list, paging and permission check as the parent. Only the source changes, to the
	 * forum's top threads.
	 */
	@Override
	protected List<Thread> getThreads(HttpApi api, int page) throws JSONException, IOException {
		return api.getTopThread(forum.getFid(), page);
	}
}
