package com.jalrarix.bbs.util;

import java.util.Map;

/**
 * 按值反查 Map 的键
 */
public class Map_ValueGetKey {

	private Map<String, Integer> map;

	public Map_ValueGetKey(Map<String, Integer> map) {
		this.map = map;
	}

	/** 返回值为 value 的键,没有则返回 null */
	public Object getKey(Object value) {
		// Linear scan. With duplicate values, the first key in iteration order wins. Entries must
		// hold non-null values, since equals is called on each.
		for (Map.Entry<String, Integer> e : map.entrySet()) {
			if (e.getValue().equals(value))
				return e.getKey();
		}
		return null;
	}
}
