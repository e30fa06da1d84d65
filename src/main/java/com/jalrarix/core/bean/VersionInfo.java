/*
 * Serializable read-only holder for the server's latest version: version name, download URL and
 * release notes, which UpgradeTask compares and shows.
 */
package com.jalrarix.core.bean;

import java.io.Serializable;

/**
 * 版本信息(ver.php 返回)
 */
public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 3190551826412760215L;

	/** 版本名,如 1.1 */
	private String version;
	/** apk 下载地址 */
	private String url;
	/** 更新说明 */
	private String desc;

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}

	public String getDesc() {
		return desc;
	}
}
