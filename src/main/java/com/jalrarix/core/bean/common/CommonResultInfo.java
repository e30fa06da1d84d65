/*
 * Read-only envelope of an integer result code, a message and a raw string payload;
 * ReflectUtil.copy can fill these private fields from JSON keys of the same names.
 */
package com.jalrarix.core.bean.common;

import java.io.Serializable;

/**
 * 通用接口结果 {result,msg,data}
 */
public class CommonResultInfo implements Serializable {

	private static final long serialVersionUID = -2375519264873905318L;

	private int result;
	private String msg;
	private String data;

	public int getResult() {
		return result;
	}

	public String getMsg() {
		return msg;
	}

	public String getData() {
		return data;
	}
}
