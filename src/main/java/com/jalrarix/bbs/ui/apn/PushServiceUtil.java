/*
 * Restarts the pull-based push client: it drops any manager the application holds, builds a new
 * one from the device UUID and the given key, starts it, and stores it back in the application.
 */
package com.jalrarix.bbs.ui.apn;

import android.content.Context;

import com.jalrarix.androidpn.client.PullServiceManager;
import com.jalrarix.bbs.application.BBSApplication;

/**
 * 推送服务工具：启动推送客户端并交给Application保存
 */
public class PushServiceUtil {

	/**
	 * 启动推送服务（先停掉已有的）
	 * @param type 推送方式（1：轮询）
	 * @param arg 附加参数（未用）
	 * @param key 推送服务器分配的key
	 */
	public void startPNService(Context context, BBSApplication app, int type, Object arg, String key) {
		// The old manager is removed first, so the application never ends up holding two running
		// clients.
		app.removePullServiceManager();
		PullServiceManager manager = new PullServiceManager(context, app.getDeviceUuid(), key);
		manager.startService();
		app.setPullServiceManager(manager);
	}
}
