/*
 * Replaces LocalActivityManager so that tab pages run as real Robolectric activities.
 * startActivity builds the activity named in the intent through create, start, postCreate and
 * resume, caches it by tab id, and returns its window for the TabHost to show. A later start with
 * the same id returns the cached page and ignores the new intent. getCurrentActivity gives the
 * page started last, and getActivity returns null for an unknown id.
 */
package com.jalrarix.bbs.shadow;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * 选项卡页面的启动：Robolectric 的 ActivityThread 不能像系统那样嵌入启动子界面，
 * 这里用 Robolectric 建立子界面（create/start/resume），把它的窗口交给 TabHost 显示
 */
@Implements(LocalActivityManager.class)
public class TabPages {

	private final Map<String, Activity> pages = new HashMap<String, Activity>();
	private Activity current;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		Activity page = pages.get(id);
		if (page == null) {
			try {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				page = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
			} catch (ClassNotFoundException e) {
				// An intent naming a class that cannot be loaded fails as
				// IllegalArgumentException.
				throw new IllegalArgumentException(e);
			}
			pages.put(id, page);
		}
		current = page;
		return page.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}

	@Implementation
	protected Activity getActivity(String id) {
		return pages.get(id);
	}
}
