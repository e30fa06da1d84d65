/*
 * Serializable base for objects kept in preferences; each subclass decides in isSame what counts
 * as equal data.
 */
package com.jalrarix.core.util.store;

import java.io.Serializable;

/**
 * 可存入配置的数据对象
 */
public abstract class SharedPreferencesDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 是否与 data 相同 */
	public abstract boolean isSame(Object data);
}
