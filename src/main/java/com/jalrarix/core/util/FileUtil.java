/*
 * Checks whether external storage is mounted read-write; a read-only mount reports false.
 */
package com.jalrarix.core.util;

import android.os.Environment;

/**
 * 文件工具
 */
public class FileUtil {

	/** SD 卡是否已挂载 */
	public static boolean isSDCARDMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
