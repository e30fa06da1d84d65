/*
 * Acts as a minimal media content provider whose only working entry point is call with method
 * scan_file. That call maps a path to a content URI and returns it in a Bundle under EXTRA_STREAM.
 * The map lives as long as the provider, so scanning a path again gives the same URI. The other
 * provider methods return null or 0.
 */
package com.jalrarix.bbs.shadow;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身：设备的媒体库（MediaStore，authority "media"）。Robolectric 没有媒体库；
 * 只做 MediaStore.scanFile 调用的 "scan_file"：登记文件，答出它的 content:// 地址。
 * 以 SDK 17 为目标的应用把 file:// 交给相机时，系统经它换成 content:// 地址。
 */
public class MediaStoreStub extends ContentProvider {

	private final Map<String, Uri> files = new HashMap<String, Uri>();

	@Override
	public Bundle call(String method, String path, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		Uri uri = files.get(path);
		if (uri == null) {
			// The number is the map size plus one: the first path gets 1 and the second gets 2,
			// and since entries are never removed, no number is reused.
			uri = Uri.parse("content://media/external/file/" + (files.size() + 1));
			files.put(path, uri);
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
