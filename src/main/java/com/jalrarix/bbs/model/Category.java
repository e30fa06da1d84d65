/*
 * Holds a category id and name read from a JSON object. A key that is absent leaves its field
 * null, and a JSONException ends parsing but keeps any field already set.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 5912364089125561432L;

	private String cId;
	private String cName;

	public Category(JSONObject json) {
		try {
			if(json.has("c_id"))
				cId=json.getString("c_id");
			if(json.has("c_name"))
				cName=json.getString("c_name");
		} catch (JSONException e) {
			return;
		}
	}

	public String getcId() {
		return cId;
	}

	public String getcName() {
		return cName;
	}

}
