package com.jalrarix.bbs.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import biz.source_code.base64Coder.Base64Coder;

/**
 * 字符串的 gzip 压缩(结果为 Base64 文本)
 */
public class ZipUtil {

	public static String compress(String s) throws IOException {
		// Null or empty input gives "" without compressing. decompress maps "" back to "", so
		// empty strings round-trip.
		if (s == null || s.length() == 0)
			return "";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(s.getBytes("UTF-8"));
		// Closing writes the gzip trailer, so it must come before toByteArray.
		gz.close();
		return new String(Base64Coder.encode(bos.toByteArray()));
	}

	public static String decompress(String s) throws IOException {
		if (s == null || s.length() == 0)
			return "";
		GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(Base64Coder.decode(s)));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = gz.read(buf)) > 0;)
			bos.write(buf, 0, n);
		gz.close();
		// Matches the UTF-8 used in compress.
		return bos.toString("UTF-8");
	}
}
