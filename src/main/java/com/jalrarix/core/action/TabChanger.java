/*
 * Callback that TabChangeReceiver invokes with the tab index read from a broadcast.
 */
package com.jalrarix.core.action;

/**
 * 可切换标签页者
 */
public interface TabChanger {

	void changeTab(int tab);
}
