/*
 * File cache in <cacheDir>/images with one file per url, named from the url's hash code in hex
 * plus its length. store writes to a .tmp file next to it and renames it into place, so exists and
 * getInputStream only see the final name.
 */
package com.jalrarix.core.util.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 以 url 为键的文件缓存
 */
public class DiskCache {

	private File dir;

	public DiskCache(File cacheDir) {
		dir = new File(cacheDir, "images");
		dir.mkdirs();
	}

	private File file(String url) {
		// Different urls with the same hash code and length map to the same file.
		return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
	}

	public boolean exists(String url) {
		return file(url).exists();
	}

	public InputStream getInputStream(String url) throws IOException {
		return new FileInputStream(file(url));
	}

	/** 把流写入缓存;失败时不留下残缺文件 */
	public void store(String url, InputStream in) {
		File f = file(url), tmp = new File(dir, f.getName() + ".tmp");
		try {
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[4096];
				// Reads to the end of the stream; the caller's stream is not closed here.
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			} finally {
				out.close();
			}
			tmp.renameTo(f);
		} catch (IOException e) {
			// On any read or write error the partial tmp file is deleted and the error is dropped,
			// so an earlier cached copy stays as it was.
			tmp.delete();
		}
	}

	public void invalidate(String url) {
		file(url).delete();
	}
}
