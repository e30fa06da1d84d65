package com.jalrarix.bbs.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串的 gzip 压缩(结果为 Base64 文本)
 */
public class ZipUtil {

	public static String compress(String s) throws IOException {
		if (s == null || s.length() == 0)
			return "";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(s.getBytes("UTF-8"));
		gz.close();
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	public static String decompress(String s) throws IOException {
		if (s == null || s.length() == 0)
			return "";
		GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = gz.read(buf)) > 0;)
			bos.write(buf, 0, n);
		gz.close();
		return bos.toString("UTF-8");
	}
}
