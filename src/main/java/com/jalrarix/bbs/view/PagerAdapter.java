package com.jalrarix.bbs.view;

import android.os.Parcelable;
import android.view.View;

/**
 * ViewPager 的页面适配器（旧版以 View 为容器的接口）
 */
public abstract class PagerAdapter {
	/**
	 * Number of pages.
	 */
	public abstract int getCount();

	/** 开始增删页面前调用 */
	public abstract void startUpdate(View container);

	/** 创建第 position 页并加入 container，返回代表该页的对象 */
	public abstract Object instantiateItem(View container, int position);

	/**
	 * Removes the page at position from container. object is the value instantiateItem returned
	 * for that page.
	 */
	public abstract void destroyItem(View container, int position, Object object);

	/** 增删页面结束后调用 */
	public abstract void finishUpdate(View container);

	/**
	 * True when view is the page that object represents.
	 */
	public abstract boolean isViewFromObject(View view, Object object);

	/**
	 * The returned state is passed back to restoreState together with a class loader.
	 */
	public abstract Parcelable saveState();

	public abstract void restoreState(Parcelable state, ClassLoader loader);
}
