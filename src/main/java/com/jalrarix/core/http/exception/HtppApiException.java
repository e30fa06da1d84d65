/*
 * Checked exception for a failed API call; HttpAPIAdapter wraps I/O errors from get and post in
 * it.
 */
package com.jalrarix.core.http.exception;

/**
 * HTTP 请求或接口返回解析成 bean 失败
 */
public class HtppApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public HtppApiException(String msg) {
		super(msg);
	}

	public HtppApiException(Throwable cause) {
		super(cause);
	}

	public HtppApiException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
