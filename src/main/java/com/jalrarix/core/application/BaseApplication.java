/*
 * Application base parameterized by its HTTP API type. onCreate builds the preferences wrapper, a
 * disk cache in the cache directory, the display metrics and the API object, then calls
 * onAppCreate, so subclasses find all of them ready. The first-launch and push flags both default
 * to true until stored.
 */
package com.jalrarix.core.application;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.jalrarix.core.http.HttpAPIAdapter;
import com.jalrarix.core.util.store.DiskCache;
import com.jalrarix.core.util.store.SharedPreferencesUtil;

import java.util.UUID;

/**
 * 应用基类:创建配置存储、磁盘缓存、屏幕参数和接口对象
 */
public abstract class BaseApplication<T extends HttpAPIAdapter> extends Application {

	private static final String KEY_DEVICE_ID = "core_device_id";
	private static final String KEY_FIRST = "core_is_first";
	private static final String KEY_PUSH = "core_push_enabled";

	protected SharedPreferencesUtil sharedPrefsUtil;
	private DiskCache diskCache;
	private DisplayMetrics metrics;
	private T api;

	@Override
	public void onCreate() {
		super.onCreate();
		sharedPrefsUtil = new SharedPreferencesUtil(this);
		diskCache = new DiskCache(getCacheDir());
		metrics = getResources().getDisplayMetrics();
		// Runs after the preferences and cache exist, so the API's construction may use them.
		api = instanceApi();
		onAppCreate();
	}

	@Override
	public void onTerminate() {
		onAppDestory();
		super.onTerminate();
	}

	protected abstract void onAppCreate();

	protected abstract void onAppDestory();

	public abstract void onAppCancel();

	protected abstract T instanceApi();

	public abstract String getCityName();

	public T getApi() {
		return api;
	}

	/** 应用版本名 */
	public String getVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package entry gives an empty version string instead of an exception.
			return "";
		}
	}

	/** 设备标识:首次生成后保存在配置中 */
	public String getDeviceUuid() {
		// Created once as a random UUID with its hyphens removed (32 hex characters) and saved, so
		// later calls return the same value.
		String id = sharedPrefsUtil.getString(KEY_DEVICE_ID, "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			sharedPrefsUtil.putString(KEY_DEVICE_ID, id);
		}
		return id;
	}

	public float getDensity() {
		return metrics.density;
	}

	public DisplayMetrics getMetrics() {
		return metrics;
	}

	public DiskCache getDiskCache() {
		return diskCache;
	}

	/** 是否首次启动 */
	public boolean isFirst() {
		return sharedPrefsUtil.getSharedPreferences().getBoolean(KEY_FIRST, true);
	}

	public void setIsFirst(boolean first) {
		// commit writes synchronously before returning.
		sharedPrefsUtil.getSharedPreferences().edit().putBoolean(KEY_FIRST, first).commit();
	}

	/** 是否开启推送 */
	public boolean isEnablePushNotification() {
		return sharedPrefsUtil.getSharedPreferences().getBoolean(KEY_PUSH, true);
	}

	public void enablePushNotification(boolean enable) {
		sharedPrefsUtil.getSharedPreferences().edit().putBoolean(KEY_PUSH, enable).commit();
	}
}
