/*
 * Checked exception that HttpAPIAdapter throws when a reply cannot be turned into the requested
 * bean.
 */
package com.jalrarix.core.http.exception;

/**
 * 返回内容无法解析
 */
public class HttpParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpParseException(String msg) {
		super(msg);
	}

	public HttpParseException(Throwable cause) {
		super(cause);
	}

	public HttpParseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
