package com.jalrarix.core.json;

import org.json.JSONException;

/**
 * 核心库的 JSON 对象(基于 org.json),供 ReflectUtil 使用
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject(String json) throws JSONException {
		super(json);
	}
}
