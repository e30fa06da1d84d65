/*
 * Wraps the preferences file named packageName_preferences, the same name the platform's default
 * preferences use. Each write uses commit, so it blocks until the data is saved.
 */
package com.jalrarix.core.util.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 封装
 */
public class SharedPreferencesUtil {

	private SharedPreferences prefs;

	public SharedPreferencesUtil(Context context) {
		prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public SharedPreferences getSharedPreferences() {
		return prefs;
	}

	public String getString(String key, String def) {
		return prefs.getString(key, def);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	/** 删除键名包含 keyPart 的所有项 */
	public void cleanContain(String keyPart) {
		SharedPreferences.Editor editor = prefs.edit();
		// All matching keys are removed in one editor and saved with a single commit. An empty
		// keyPart matches every key.
		for (String key : prefs.getAll().keySet()) {
			if (key.contains(keyPart))
				editor.remove(key);
		}
		editor.commit();
	}
}
