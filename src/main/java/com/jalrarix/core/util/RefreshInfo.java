package com.jalrarix.core.util;

/**
 * 列表分页状态：refresh 为 true 表示下拉刷新（回到第 1 页），否则加载下一页
 */
public class RefreshInfo {

	/**
	 * The defaults are a refresh at page 0, before any page has loaded.
	 */
	public boolean refresh = true;
	/** 当前页，从 1 开始 */
	public int page = 0;
	/** 每页条数 */
	public int avgpage = 20;

	public void setAvgpage(int avgpage) {
		this.avgpage = avgpage;
	}
}
