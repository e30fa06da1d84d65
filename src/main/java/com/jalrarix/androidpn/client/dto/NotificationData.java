/*
 * Immutable, serializable holder for one push notice: title, message and uri. It travels as an
 * Intent extra from PullServiceManager's show to APNActivity.
 */
package com.jalrarix.androidpn.client.dto;

import java.io.Serializable;

/**
 * 推送通知：标题、内容和uri（含apn_type等键的JSON串）
 */
public class NotificationData implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String title;
	private final String message;
	private final String uri;

	public NotificationData(String title, String message, String uri) {
		this.title = title;
		this.message = message;
		this.uri = uri;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getUri() {
		return uri;
	}
}
