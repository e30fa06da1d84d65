/*
 * Checked exception that HttpAPIAdapter throws before sending any request when DeviceUtil reports
 * no connection.
 */
package com.jalrarix.core.http.exception;

/**
 * 没有可用的网络连接
 */
public class NetworkUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException(String msg) {
		super(msg);
	}

	public NetworkUnavailableException(Throwable cause) {
		super(cause);
	}

	public NetworkUnavailableException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
