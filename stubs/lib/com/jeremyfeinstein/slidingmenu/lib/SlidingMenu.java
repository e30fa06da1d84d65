// 替身：jfeinstein10 SlidingMenu 库的简化实现（该库不在任何仓库中提供），只含本项目调用的成员。
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：包住Activity的内容，菜单浮在左侧，点菜单外区域收起
 */
public class SlidingMenu extends FrameLayout {
	public static final int SLIDING_CONTENT = 1;
	private View menu;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** 设置菜单视图（宽为屏幕的4/5，初始隐藏） */
	public void setMenu(View v) {
		menu = v;
		menu.setVisibility(View.GONE);
		addView(menu, new LayoutParams(getResources().getDisplayMetrics().widthPixels * 4 / 5, LayoutParams.MATCH_PARENT));
	}

	/** 把Activity现有内容移入本视图 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored here and the content is always moved as for SLIDING_CONTENT,
		// whereas the library wraps the window decor for SLIDING_WINDOW.
		ViewGroup parent = activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		parent.removeView(content);
		addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		menu.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		menu.setVisibility(View.GONE);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isMenuShowing() && ev.getX() > menu.getRight()) {
			showContent();
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
